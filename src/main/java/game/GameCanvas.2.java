package game;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends FullCanvas implements TickListener, Runnable {

  int cellWidth2=37;
  int attackRange=25;
  int stepSize=6;

  public boolean paused=false;

  Random random;

  int screenState=0;

  int battleX;
  int[] resultValues;
  int resultIndex=0;
  boolean dialogOpen=false;
  // queued key commands: filled up to historyIndex, consumed at historyReadIndex
  int historyBuffer[]=new int[historySize];
  int historyIndex=0;
  int historyReadIndex=0;
  boolean allyPresent;
  int keypadDirection[]={5,1,2,6};
  int[] heroStats;
  int [][]stats=new int[10][];
  int [][]attackMap;
  boolean paceAuto=false;
  int dragas=0;
  int [][]activeGrid;
  int [][]fieldGrid;
  int [][]battlerPos;
  int [][]battlers;
  int [][][]battlerItems;
  int [][]battlerInfo;
  int []targetFlags;
  int [][]battleRewards;
  int enemySpriteIndex=-1;
  int subState=0;
  int currentTrack=-1;
  int lastSound=-1;
  int waitTicks=0;

  public synchronized void onEvent(int event, Object sender) {
    try
    {
    switch (event)
    {
      // Battle tick. Slot 3 is the hero and slots 0 to 2 are enemies. Each battler's [7] holds its
      // state, [6] counts down ticks within that state, and [12] is the slot it targets.
      case 9997: // battle animation tick
        if (screenState!=327936 && !paused)
        {
          for (int i=0;i<4;i++)
          {
            if (battlers[i]!=null)
            {
              switch (battlers[i][7])
              {
                case 0:
                  if (i<3 || !allyPresent)
                  {
                    applyEffect(i,battlers[i][5],0);
                  }
                  updateIdle(i);
                  break;
                case 30:
                case 37:
                {
                  battlers[i][6]--;
                  int step=5-battlers[i][6];
                  if (battlers[i][6]==0)
                  {
                    int damage;
                    if (battlers[i][7]==30)
                    {
                      damage=-battlers[i][13];
                      if (i==3)
                      {
                        if (historyIndex>historyReadIndex)
                        {
                          switch (historyBuffer[historyReadIndex])
                          {
                            case 8:
                              historyReadIndex++;
                              battlers[i][9] |= 4;
                              // Damage is negative, so a crit of -20 becomes -30.
                              damage=damage*150/100;
                              // A second queued 8 right after the first escalates to bit 8. Bit
                              // 0x10 is added only if bit 2 is already set.
                              if (historyIndex>historyReadIndex && historyBuffer[historyReadIndex]==8)
                              {
                                historyReadIndex++;
                                battlers[i][9] |= 8;
                                if ((battlers[i][9] & 2)!=0)
                                {
                                  battlers[i][9] |= 0x10;
                                }
                              }
                              break;
                            default:
                              break;
                          }
                        }
                      }
                      else
                      {
                        // Decimal digits of [11] encode odds. In 52300, the hundreds digit 3 gives
                        // a crit about 1 in 3 and the ten-thousands digit 5 gives the follow-up
                        // about 1 in 5. A digit of 0 disables the roll.
                        int odds=battlers[i][11]/100;
                        int chance=odds%10;
                        // nextInt can be negative, but the remainder is still 0 about once in
                        // every chance values.
                        if (chance!=0 && random.nextInt()%chance==0)
                        {
                          battlers[i][9] |= 4;
                          damage=damage*150/100;
                          int chance2=odds/100%10;
                          if (chance2!=0 && random.nextInt()%chance2==0
                              && (battlerItems[i][1][3] & 0xffffff)!=0)
                          {
                            battlers[i][9] |= 8;
                            if ((battlers[i][9] & 2)!=0)
                            {
                              battlers[i][9] |= 0x10;
                            }
                          }
                        }
                      }
                    }
                    else
                    {
                      damage=-battlers[i][14];
                    }
                    applyEffect(i,damage,5);
                    battlers[i][1]=0;
                    battlers[i][7]=31;
                    battlers[i][6]=5;
                    if (battlers[i][12]>=0 && battlers[battlers[i][12]]!=null)
                    {
                      if (battlers[battlers[i][12]][7]==0)
                      {
                        if (battlers[i][12]==3)
                        {
                          for (int k=0;k<5;k++)
                          {
                            // Enemy slots 0, 1 and 2 map to distinct bits 1, 2 and 4. The same bit
                            // must be cleared when the action ends.
                            targetFlags[k] |= i==0 ? 1 : i*2;
                          }
                          refreshMarks();
                        }
                        // A target state of 91 or above counts how many attackers are engaging it.
                        // Every increment here must be undone when the action ends, or the target
                        // never returns to idle state 0.
                        battlers[battlers[i][12]][7]=91;
                      }
                      else if (battlers[battlers[i][12]][7]>=91)
                      {
                        battlers[battlers[i][12]][7]++;
                      }
                    }
                  }
                  // The step runs from 1 to 5 as [6] counts down from 4 to 0, so the weight runs
                  // 2, 9, 28, 65, 126. For example, with the target 100 px away, the offsets are
                  // 1, 4, 14, 32, 63, easing toward the target.
                  int weight=1+step*step*step;
                  battlers[i][2]=weight*(battlerPos[battlers[i][12]][0]-battlerPos[i][0])/200;
                  battlers[i][3]=weight*(battlerPos[battlers[i][12]][1]-battlerPos[i][1])/200;
                  break;
                }
                case 31:
                  battlers[i][6]--;
                  if (battlers[i][6]==0)
                  {
                    endAction(i);
                    battlers[i][1]=1;
                    if (battlers[i][12]>=0 && battlers[battlers[i][12]]!=null)
                    {
                      if (battlers[i][12]==3)
                      {
                        for (int k=0;k<5;k++)
                        {
                          targetFlags[k] &= ~(i==0 ? 1 : i*2);
                        }
                      }
                      // This releases one engagement. Only when the last attacker leaves does the
                      // target drop from 91 back to idle.
                      if (battlers[battlers[i][12]][7]>91)
                      {
                        battlers[battlers[i][12]][7]--;
                      }
                      else if (battlers[battlers[i][12]][7]==91)
                      {
                        battlers[battlers[i][12]][7]=0;
                      }
                      // Follow-up actions and hero input are considered only when this effect
                      // reports true. Otherwise the battler just returns via state 32.
                      if (applyEffect(i,-battlers[i][14],21))
                      {
                        if (i==3)
                        {
                          // Hero commands queued in historyBuffer are read here between attacks.
                          // Commands 1, 2 and 5 attack slots 1, 2 and 0. Command 8 needs a nonzero
                          // item value and is left unconsumed otherwise.
                          if (historyIndex>historyReadIndex)
                          {
                            switch (historyBuffer[historyReadIndex])
                            {
                              case 1:
                                battlers[i][7]=37;
                                battlers[i][6]=2;
                                battlers[i][12]=1;
                                historyReadIndex++;
                                // This return leaves onEvent entirely, so later slots skip this
                                // tick. For the hero (slot 3) nothing follows, so nothing is
                                // skipped.
                                return;
                              case 2:
                                battlers[i][7]=37;
                                battlers[i][6]=2;
                                battlers[i][12]=2;
                                historyReadIndex++;
                                return;
                              case 5:
                                battlers[i][7]=37;
                                battlers[i][6]=2;
                                battlers[i][12]=0;
                                historyReadIndex++;
                                return;
                              case 8:
                                if ((battlerItems[i][1][3] & 0xffffff)==0)
                                {
                                  break;
                                }
                                historyReadIndex++;
                                battlers[i][9] |= 8;
                                if (historyIndex>historyReadIndex && historyBuffer[historyReadIndex]==8)
                                {
                                  historyReadIndex++;
                                  if ((battlers[i][9] & 2)!=0)
                                  {
                                    battlers[i][9] |= 0x10;
                                  }
                                }
                                battlers[i][7]=38;
                                battlers[i][6]=5;
                                battlers[i][1]=1;
                                battlers[i][12]=3;
                                return;
                              default:
                                break;
                            }
                          }
                          refreshMarks();
                          updateCommandBar(new int[]{32,32,32,32,32},true);
                        }
                        else
                        {
                          // This reads the thousands digit (counterattack odds), then the
                          // ten-thousands and hundred-thousands digits for the special attack and
                          // its upgrade.
                          int odds=battlers[i][11]/1000;
                          int chance=odds%10;
                          if (chance!=0 && random.nextInt()%chance==0)
                          {
                            battlers[i][7]=37;
                            battlers[i][6]=2;
                            battlers[i][12]=3;
                            // Returning here skips every higher slot, including the hero, for the
                            // rest of this tick.
                            return;
                          }
                          if ((battlerItems[i][1][3] & 0xffffff)!=0)
                          {
                            int odds2=odds/10;
                            int chance2=odds2%10;
                            if (chance2!=0 && random.nextInt()%chance2==0)
                            {
                              battlers[i][9] |= 8;
                              applyEffect(i,-50,8);
                              int chance3=odds2/10%10;
                              if ((battlers[i][9] & 2)!=0 && chance3!=0
                                  && random.nextInt()%chance3==0)
                              {
                                battlers[i][9] |= 0x10;
                                applyEffect(i,-100,8);
                              }
                              battlers[i][7]=38;
                              battlers[i][6]=5;
                              battlers[i][1]=1;
                              battlers[i][12]=i;
                              return;
                            }
                          }
                        }
                      }
                      else if (i==3)
                      {
                        refreshMarks();
                        updateCommandBar(new int[]{32,32,32,32,32},true);
                      }
                      battlers[i][7]=32;
                      battlers[i][6]=5;
                    }
                  }
                  break;
                case 32:
                {
                  battlers[i][6]--;
                  // The step falls from 4 to 0, so the offset shrinks back. At weight 1, any gap
                  // under 200 px ends at offset 0.
                  int step=battlers[i][6];
                  if (battlers[i][6]==0)
                  {
                    battlers[i][7]=0;
                    // The return finished, so bits 4, 8 and 0x10 from the crit and special attacks
                    // are cleared before the next action.
                    battlers[i][9] &= ~0x1c;
                    if (i==3)
                    {
                      updateCommandBar(new int[]{32,32,32,32,32},false);
                    }
                  }
                  int weight=1+step*step*step;
                  battlers[i][2]=weight*(battlerPos[battlers[i][12]][0]-battlerPos[i][0])/200;
                  battlers[i][3]=weight*(battlerPos[battlers[i][12]][1]-battlerPos[i][1])/200;
                  break;
                }
                case 33:
                case 34:
                {
                  battlers[i][6]--;
                  // For a counter counting down through 5, the step climbs to 5 when the counter
                  // reaches 5 and falls back to 0, giving an out-and-back lunge.
                  int step=5-Math.abs(battlers[i][6]-5);
                  if (battlers[i][6]==0)
                  {
                    if (battlers[i][7]==34)
                    {
                      battlers[i][1]=1;
                    }
                    battlers[i][7]=0;
                    if (i==3)
                    {
                      refreshMarks();
                      updateCommandBar(new int[]{32,32,32,32,32},false);
                    }
                  }
                  int weight=1+step*step*step;
                  battlers[i][2]=weight*(battlerPos[battlers[i][12]][0]-battlerPos[i][0])/200;
                  battlers[i][3]=weight*(battlerPos[battlers[i][12]][1]-battlerPos[i][1])/200;
                  break;
                }
                case 35:
                case 38:
                {
                  battlers[i][6]--;
                  int step=battlers[i][6];
                  if (battlers[i][6]==0)
                  {
                    battlers[i][9] &= ~4;
                    if (battlers[i][7]==35)
                    {
                      battlers[i][9] |= 8;
                      if (historyIndex>historyReadIndex && historyBuffer[historyReadIndex]==8)
                      {
                        historyReadIndex++;
                        if ((battlers[i][9] & 2)!=0)
                        {
                          battlers[i][9] |= 0x10;
                        }
                      }
                    }
                    else
                    {
                      battlers[i][1]=0;
                      battlers[i][9] |= 4;
                    }
                    battlers[i][7]=36;
                    battlers[i][6]=5;
                    int[] targets;
                    if (i<3)
                    {
                      targets=new int[]{3};
                    }
                    else
                    {
                      targets=new int[]{0,1,2};
                    }
                    for (int k=0;k<targets.length;k++)
                    {
                      if (battlers[targets[k]]!=null)
                      {
                        if (battlers[targets[k]][7]==0)
                        {
                          if (targets[k]==3)
                          {
                            for (int m=0;m<5;m++)
                            {
                              targetFlags[m] |= i==0 ? 1 : i*2;
                            }
                            refreshMarks();
                          }
                          battlers[targets[k]][7]=91;
                        }
                        else if (battlers[targets[k]][7]>=91)
                        {
                          battlers[targets[k]][7]++;
                        }
                      }
                    }
                    // The self effect is -100 when bit 0x10 is set and -50 otherwise, matching the
                    // charge taken in the enemy branch above.
                    applyEffect(i,(battlers[i][9] & 0x10)!=0 ? -100 : -50,8);
                  }
                  int weight=1+step*step*step;
                  battlers[i][2]=weight*(battlerPos[battlers[i][12]][0]-battlerPos[i][0])/200;
                  battlers[i][3]=weight*(battlerPos[battlers[i][12]][1]-battlerPos[i][1])/200;
                  break;
                }
                case 36:
                  battlers[i][6]--;
                  if (battlers[i][6]==0)
                  {
                    endAction(i);
                    battlers[i][1]=1;
                    int[] targets;
                    if (i<3)
                    {
                      targets=new int[]{3};
                    }
                    else
                    {
                      targets=new int[]{0,1,2};
                    }
                    for (int k=0;k<targets.length;k++)
                    {
                      if (battlers[targets[k]]!=null)
                      {
                        if (targets[k]==3)
                        {
                          for (int m=0;m<5;m++)
                          {
                            targetFlags[m] &= ~(i==0 ? 1 : i*2);
                          }
                        }
                        if (battlers[targets[k]][7]>91)
                        {
                          battlers[targets[k]][7]--;
                        }
                        else if (battlers[targets[k]][7]==91)
                        {
                          battlers[targets[k]][7]=0;
                        }
                      }
                    }
                    if (i==3)
                    {
                      refreshMarks();
                      updateCommandBar(new int[]{32,32,32,32,32},true);
                    }
                    battlers[i][7]=32;
                    battlers[i][6]=5;
                  }
                  break;
                case 40:
                  battlers[i][6]--;
                  if (battlers[i][6]==0)
                  {
                    battlers[i][7]=41;
                    if (i==3)
                    {
                      // Keeps the tens digit (facing) and sets the units digit to 2. The map tick
                      // later removes that sprite or, for the hero, ends the game.
                      stats[0][5]=stats[0][5]/10*10+2;
                      stats[0][6]=0;
                      selectTarget(-1);
                      screenState=786432;
                      break;
                    }
                    // pick the loot dropped by this enemy
                    if (random.nextInt()%50==0)
                    {
                      battleRewards[i]=new int[]{259};
                    }
                    else if (i!=1 && random.nextInt()%20!=0)
                    {
                      if (random.nextInt()%5==0)
                      {
                        battleRewards[i]=new int[]{258};
                      }
                      else if (random.nextInt()%2==0)
                      {
                        battleRewards[i]=new int[]{257};
                      }
                      else if (random.nextInt()>0)
                      {
                        battleRewards[i]=new int[]{256};
                      }
                    }
                    else
                    {
                      // The remainder is in -5..5, so the index is 0..5.
                      battleRewards[i]=battlerItems[i][Math.abs(random.nextInt()%6)];
                    }
                    // This uses integer division. For example, with info 4 and [0] 6, money gains
                    // 120/6 = 20 and experience gains 5+24/6 = 9.
                    battleRewards[3][0] += 10*battlerInfo[i][0]*3/battlers[i][0];
                    battleRewards[3][1] += 5+battlerInfo[i][0]*6/battlers[i][0];
                    for (int k=0;k<3;k++)
                    {
                      if (battlers[k]!=null && battlers[k][7]!=41)
                      {
                        // Returns until all three enemy slots are null or in state 41. Later slots
                        // skip this tick, and rewards are handed out only once the last enemy
                        // finishes.
                        return;
                      }
                    }
                    // all enemies down: hand out the rewards
                    screenState=524288;
                    addMoney(battleRewards[3][0]);
                    heroStats[1] += battleRewards[3][1];
                    // Level-up resets experience to 0 without carrying the surplus and refills [2]
                    // from [3].
                    if (heroStats[1]>=heroStats[15])
                    {
                      levelUp(heroStats,0);
                      applyEquipment(heroStats,battlerItems[3]);
                      heroStats[2]=heroStats[3];
                      heroStats[1]=0;
                      battleRewards[3][2] |= 8;
                    }
                    activeGrid=fieldGrid;
                    for (int k=0;k<3;k++)
                    {
                      if (battleRewards[k]!=null && !addItem(battleRewards[k],0))
                      {
                        // Bit k marks a reward that addItem could not take.
                        battleRewards[3][2] |= 1<<k;
                      }
                    }
                    if (enemySpriteIndex>=0)
                    {
                      stats[enemySpriteIndex][5]=stats[enemySpriteIndex][5]/10*10+2;
                      stats[enemySpriteIndex][6]=0;
                    }
                  }
                  break;
                default:
                  break;
              }
            }
          }
          break;
        }
        return;
      case 9998: // map movement tick
        if (paused)
        {
          return;
        }
        // Any sub-state of 786432 (0xC0000) passes this mask, such as 786688, which is 0xC0000
        // plus 0x100.
        if ((screenState & 0xff0000)!=786432)
        {
          break;
        }
        for (int i=0;i<stats.length;i++)
        {
          boolean stepDone=false;
          int[] sprite=stats[i];
          if (sprite!=null)
          {
            // Units digit 2 means dying. After [6] reaches 3 the sprite is cleared, or for the
            // hero the result screen opens.
            if (sprite[5]%10==2)
            {
              if (sprite[6]>=3)
              {
                setSprite(i,0,0,0,0,2);
                if (i==0)
                {
                  screenState=720896;
                  resultValues=new int[3];
                  resultIndex=0;
                  return;
                }
                stats[i]=null;
              }
            }
            else if (i!=0 || sprite[2]!=0 && sprite[5]%10==1)
            {
              // An enemy picks a new direction only when it is not mid-step.
              if (i!=0 && (sprite[2]==0 || sprite[5]%10!=1))
              {
                int d=sprite[5]/10;
                int range=Math.abs(sprite[0]-attackMap[sprite[7]][0]);
                int range2=Math.abs(sprite[1]-attackMap[sprite[7]][1]);
                // Within 8 by 15 of its home point in attackMap, the enemy chases the hero when
                // within 3 by 5, else it turns at random. Outside that box it turns by two.
                if (range<=8 && range2<=15)
                {
                  int heroRange=Math.abs(stats[0][0]-sprite[0]);
                  int heroRange2=Math.abs(stats[0][1]-sprite[1]);
                  if (heroRange<3 && heroRange2<5)
                  {
                    if (sprite[0]>stats[0][0])
                    {
                      if (sprite[1]>stats[0][1])
                      {
                        d=2;
                      }
                      else
                      {
                        d=3;
                      }
                    }
                    else if (sprite[1]>stats[0][1])
                    {
                      d=1;
                    }
                    else
                    {
                      d=0;
                    }
                  }
                  else if (random.nextInt()>0)
                  {
                    if (random.nextInt()%5==0)
                    {
                      d-=2;
                    }
                    else if (random.nextInt()>0)
                    {
                      d--;
                    }
                    else
                    {
                      d++;
                    }
                  }
                }
                else
                {
                  d-=2;
                }
                // Any negative result becomes 3 and anything above 3 becomes 0. So subtracting 2
                // from either 0 or 1 gives 3.
                if (d<0)
                {
                  d=3;
                }
                else if (d>3)
                {
                  d=0;
                }
                // If the move is refused, the sprite's step is not animated this tick.
                if (!tryMove(keypadDirection[d],i))
                {
                  continue;
                }
              }
              // Facings 0 and 1 carry a negative offset that rises to 0. Facings 2 and 3 carry a
              // positive offset that falls to 0.
              if (sprite[5]<20)
              {
                sprite[2]+=stepSize;
                if (sprite[2]>=0)
                {
                  sprite[2]=0;
                  if (i==0)
                  {
                    stepDone=true;
                  }
                }
                else if (i==0)
                {
                  paceAuto=true;
                }
              }
              else
              {
                sprite[2]-=stepSize;
                if (sprite[2]<=0)
                {
                  sprite[2]=0;
                  if (i==0)
                  {
                    stepDone=true;
                  }
                }
                else if (i==0)
                {
                  paceAuto=true;
                }
              }
              if (sprite[5]>=10 && sprite[5]<30)
              {
                // The second offset scales as 25/37 of the first, for example 18 px gives 12. It
                // is positive for facings 1 and 2.
                sprite[3]=Math.abs(sprite[2])*attackRange/cellWidth2;
              }
              else
              {
                sprite[3]=-Math.abs(sprite[2])*attackRange/cellWidth2;
              }
              if (i==0)
              {
                setPosition(stats[0],0);
                if (stepDone)
                {
                  if (screenState==786688)
                  {
                    finishStep();
                  }
                  else if (dragas!=0)
                  {
                    tryMove(dragas,0);
                  }
                  else
                  {
                    paceAuto=false;
                    sprite[5]=sprite[5]/10*10;
                    sprite[6]=0;
                  }
                }
              }
            }
          }
        }
        break;
      default:
        switch (screenState)
        {
          case 196608:
            tickPrestart(event);
            break;
          case 9568256:
            // waitTicks is not reset here, so steps are set on every tick after the first.
            waitTicks++;
            if (waitTicks>1)
            {
              setSteps(new int[]{-4});
            }
            break;
          case 9633792:
            setSteps(new int[]{-5});
            break;
          case 10027008:
            switch (subState)
            {
              case 4:
              case 5:
                applyChoice(battleX,0);
                break;
              default:
                break;
            }
            break;
          default:
            break;
        }
        break;
    }
    } catch (Exception e)
    {
        // The exception is caught so that one failed tick does not escape the event callback. The
        // tick's remaining work is dropped.
        e.printStackTrace();
    }
  }

  public void showNotify() {
    if (paused) {
        ((MIDlet) Game.instance).resumeRequest();
        paused = false;
        int t=currentTrack;
        // This replays the track saved by hideNotify, unless it was -1.
        if (lastSound >= 0) playMusic(lastSound, -1, false);
    }
  }

  public void hideNotify() {
    ((MIDlet) Game.instance).notifyPaused();
    paused = true;
    // The playing track must be saved before stopMusic so that showNotify can resume it.
    lastSound=currentTrack;
    stopMusic();
  }

  public void keyPressed(int key) {
    // Guards against re-entrant key handling while onKey runs.
    if (dialogOpen) return;
    dialogOpen=true;
    onKey(key);
    dialogOpen=false;
  }

  public void keyReleased(int key) {
    switch (screenState)
    {
      // Releasing a key on the map stops the held-direction repeat.
      case 786432: dragas=0; break;
      default: break;
    }
  }
}
