/*
 * Runs the game screen: a thread waits for the display, initializes, then ticks update() and
 * refreshes the canvas at most every 50 ms until running goes false, and then exits the app.
 * update() picks work by phase: splash frames, chunked resource loading that ends in initGame(),
 * menu input, the on-screen keyboard, and a network wait screen. handleAction() is the command
 * dispatcher; each command code changes shared fields such as score, stage, lives, bestScores,
 * starMask, flags and texts, and switches screens through setScreen(), which records the new phase
 * and clears key and touch state. Network requests go through submitter; the wait screen calls
 * processLoginState(), which runs the queued pendingAction on success or opens a dialog on
 * failure.
 */
package unnamed;

import com.trantorgames.Jumpmania;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extends ScreenLayout for the shared screen state, and implements Runnable so run() can serve as
 * a thread body.
 */
public class JumpmaniaScreen extends ScreenLayout implements Runnable
{
    /**
     * Handles command cmd with argument intVal, plus intVal2 for cases 34 and 97; boolVal is not
     * read. Several cases chain by calling handleAction again (21 to 20 or 19, 12 to 14, 35 to 15
     * or 20, 31 to 35, 32 to 1). Every path returns true. Only the breaking cases reach the final
     * redraw assignment.
     */
    public boolean handleAction(int cmd, int intVal, int intVal2, boolean boolVal)
    {
        // the high word is not used; only the low word carries the argument
        int highWord = (intVal & 0xffff0000) >> 16;
        // Keeps the low 16 bits, so 0x00030005 becomes 5 and any argument above 65535 wraps.
        intVal &= 0xffff;
        // All key state is cleared before each command, so keys pressed before the command do not
        // carry over into the screen it opens.
        pngLoader.heldKeys = 0;
        pngLoader.lastKey = 0;
        pngLoader.currentKey = 0;
        pngLoader.repeatFrames = 10;
        pngLoader.changedBits = 0;
        pngLoader.pendingKeys = 0;

        switch (cmd)
        {
            // Builds the best-score list: a header from texts[15], then one line per bestScores
            // entry, each preceded by two newlines.
            case 20: // '\024'
            {
                StringBuffer buffer = new StringBuffer();
                buffer.append((new StringBuffer()).append(texts[15]).append("#F0020000V00").toString());

                for (int i = 0; i < bestScores.length; i++)
                {
                    // texts[104] is a new scratch buffer on each pass, and after the loop it still
                    // holds the last score.
                    texts[104] = new StringBuffer();
                    pngLoader.writeNumber(texts[104], bestScores[i], 0, 0, false);
                    buffer.append((new StringBuffer()).append("\n\n").append(texts[104]).toString());
                }

                buffer.append("\n\n");
                // initGame sets tables[7][0] to 17, so with that table in place the list lands in
                // texts[17] before menu item 7 is loaded.
                texts[tables[7][0]] = buffer;
                menu.loadItem(7);
                break;
            }

            case 9: // '\t'
                menu.loadItem(-1);
                break;

            // Opens menu item intVal; item 2 also starts sound 0, and the check is needed because
            // sound can be null here.
            case 1: // '\001'
                if (intVal == 2 && sound != null)
                {
                    sound.play(0, -1);
                }

                menu.loadItem(intVal);
                break;

            // With argument 0, clearing running ends the loop in run(), which then leaves the app.
            case 3: // '\003'
                if (intVal == 0)
                {
                    redraw = true;
                    running = false;
                }
                break;

            // Argument 99 turns sound on and stores 1 in choiceTables[0][0]; any other value turns
            // it off and stores 0. initGame and case 17 read that entry back. With no sound
            // object, the setting is left unchanged.
            case 8: // '\b'
                if (sound != null)
                {
                    if (intVal == 99)
                    {
                        sound.ready = true;
                        sound.play(0, -1);
                        choiceTables[0][0] = 1;
                    } else
                    {
                        sound.ready = false;
                        choiceTables[0][0] = 0;
                    }
                }

                firstRun = false;
                menu.loadItem(2);
                break;

            // Hides the menu. In play (phase 4) it disables key handling, picks controlMode 1 only
            // when choiceTables[16][0] is 1, and clears touch state.
            case 2: // '\002'
                menu.visible = false;
                if (phase == 4)
                {
                    pngLoader.keysActive = false;
                    if (choiceTables[16][0] != 1)
                    {
                        controlMode = 0;
                    } else
                    {
                        controlMode = 1;
                    }
                    resetState();
                }
                break;

            // Resumes play. elapsed is rebuilt from startTime at this moment, and the control mode
            // is chosen the same way as in case 2.
            case 14: // '\016'
                paused = false;
                menu.visible = false;
                elapsed = System.currentTimeMillis() - startTime;

                if (phase == 4)
                {
                    pngLoader.keysActive = false;
                    pngLoader.heldKeys = 0;
                }

                sound.play(1, -1);
                if (choiceTables[16][0] != 1)
                {
                    controlMode = 0;
                } else
                {
                    controlMode = 1;
                }

                resetState();
                break;

            // Pauses: stops sound and opens item 12.
            case 13: // '\r'
                sound.stop();
                paused = true;
                menu.loadItem(12);
                break;

            // After a run, a new best goes to the menu screen with the best-score list (case 20);
            // otherwise case 19 returns to item 2.
            case 21: // '\025'
                if (newBest)
                {
                    setScreen(2);
                    handleAction(20, 0, 0, false);
                } else
                {
                    handleAction(19, 0, 0, false);
                }
                break;

            case 19: // '\023'
                paused = false;
                menu.loadItem(2);
                setScreen(2);
                sound.play(0, -1);
                break;

            // Stage 25 ends the game: stage and the save flag are reset, the total score is
            // formatted into texts[60], and item 17 opens. The early return leaves redraw false,
            // as setScreen(2) set it. Any other stage clears levelScore and loads the next level
            // through screen 3.
            case 22: // '\026'
                if (stage == 25)
                {
                    stage = 0;
                    flags[0] = 0;
                    hasSave = false;
                    pngLoader.writeNumber(texts[60], score, 0, 0, false);
                    menu.loadItem(17);
                    setScreen(2);
                    return true;
                }
                levelScore = 0;
                setScreen(3);
                break;

            // A new game first clears the save markers and then falls through to the stage start
            // below.
            case 18: // '\022'
                hasSave = false;
                flags[0] = 0;
                // falls through to start the chosen stage

            case 11: // '\013'
                // A stage above maxStage[slot] is ignored and returns without a redraw. Otherwise
                // score, levelScore, tally and stateLoaded are reset, lives is set to 80, a save
                // is marked, and the level loads.
                if (intVal > maxStage[slot])
                {
                    return true;
                } else
                {
                    score = 0;
                    levelScore = 0;
                    tally = 0;
                    stage = intVal;
                    lives = 80;
                    hasSave = true;
                    flags[0] = 1;
                    stateLoaded = false;
                    setScreen(3);
                    break;
                }

            // Argument 1 replays the level just finished. Case 27 has already advanced stage and
            // kept levelScore, so with score 500 and levelScore 120 this goes back one stage and
            // leaves score at 380.
            case 25: // '\031'
            {
                if (intVal == 1)
                {
                    stage--;
                    score -= levelScore;
                }

                levelScore = 0;
                menu.visible = false;
                setScreen(3);
                break;
            }

            // Leaving the pause menu: when retrying or with argument 1 the level restarts
            // (argument 1 also resets score and lives to 80); otherwise phase is set to 4 and case
            // 14 resumes play.
            case 12: // '\f'
                sound.stop();
                paused = false;
                menu.visible = false;
                elapsed = System.currentTimeMillis() - startTime;
                if (retrying || intVal == 1)
                {
                    if (intVal == 1)
                    {
                        score = 0;
                        levelScore = 0;
                        lives = 80;
                    }

                    retrying = false;
                    hasSave = true;
                    flags[0] = 1;
                    setScreen(3);
                } else
                {
                    phase = 4;
                    sound.play(1, -1);
                    handleAction(14, 0, 0, false);
                }
                break;

            default:
                break;

            // Applies the sound choice from choiceTables[0][0]; music restarts at once only on the
            // menu screen (phase 2).
            case 17: // '\021'
                if (choiceTables[0][0] == 0)
                {
                    sound.stop();
                    sound.ready = false;
                } else
                {
                    sound.ready = true;
                    if (phase == 2)
                    {
                        sound.play(0, -1);
                    }
                }
                break;

            case 15: // '\017'
                redraw = true;
                running = false;
                break;

            // platformRequest returning true means the MIDlet must exit before the platform can
            // handle the request, so the loop is stopped. On an exception it retries once with
            // argument 2, and the intVal != 2 guard stops further recursion.
            case 16: // '\020'
                try
                {
                    if (Jumpmania.getInstance().platformRequest(BaseScreen.externalUrl))
                    {
                        running = false;
                    }

                    return true;
                } catch (Exception e)
                {
                    if (intVal != 2)
                    {
                        handleAction(16, 2, 0, false);
                    }
                }
                break;

            // Builds one row per levelScores entry into texts[28] for item 18. texts[60] is reused
            // as a scratch buffer three times per row, for j + 1, the level's best score and j.
            case 24: // '\030'
            {
                StringBuffer buffer = new StringBuffer();

                for (int j = 0; j < levelScores.length; j++)
                {
                    pngLoader.writeNumber(texts[60], j + 1, 0, 2, true);
                    buffer.append((new StringBuffer()).append("#F0000000V00").append(texts[60]).append(" #F9990000V00").toString());
                    pngLoader.writeNumber(texts[60], levelScores[j], 0, 5, true);
                    buffer.append((new StringBuffer()).append(texts[60]).append("#F0000000V00 #F9990000V00").toString());
                    // Levels up to maxStage[slot] get '-', later ones get '+'.
                    if (j <= maxStage[slot])
                    {
                        buffer.append("-");
                    } else
                    {
                        buffer.append("+");
                    }

                    pngLoader.writeNumber(texts[60], j, 0, 2, true);
                    buffer.append((new StringBuffer()).append("#A011").append(texts[60]).append("00N00\n").toString());
                }

                texts[28] = buffer;
                menu.loadItem(18);
                break;
            }

            // Switches texts to the chosen language's table. On first run it also sets row 25's
            // columns 6 and 7 to 1 and 3, as initGame does on later runs, and opens item 1 when
            // sound exists or item 2 when it does not.
            case 96: // '`'
                language = intVal;
                texts = textTable[language];
                if (firstRun)
                {
                    tables[25][6] = 1;
                    tables[25][7] = 3;
                    if (sound != null)
                    {
                        menu.loadItem(1);
                    } else
                    {
                        menu.loadItem(2);
                    }
                    firstRun = false;
                } else
                {
                    menu.loadItem(3);
                }
                break;

            // Opens the keyboard for field intVal. setScreen(200) empties texts[117] first; for
            // field 0 the current name is then copied in when it is shorter than 11 characters.
            case 97: // 'a'
                editField = intVal;
                this.editContext = intVal2;
                setScreen(200);
                if (editField == 0 && texts[114].length() < 11)
                {
                    // This loop, like each lang < 1 loop here, runs once, for textTable[0] only.
                    for (int lang = 0; lang < 1; lang++)
                    {
                        textTable[lang][117].append(texts[114]);
                    }
                }
                break;

            // Argument 99 discards the edit. Field 0 stores the typed text as entry 114. Field 1
            // stores it as entry 115 and rebuilds entry 116 as one '*' per character, so "abc"
            // gives "***".
            case 98: // 'b'
                if (intVal != 99)
                {
                    if (editField == 0)
                    {
                        StringBuffer buffer = new StringBuffer(texts[117].toString());
                        for (int lang = 0; lang < 1; lang++)
                        {
                            textTable[lang][114] = buffer;
                        }
                    } else
                    if (editField == 1)
                    {
                        texts[115] = new StringBuffer(texts[117].toString());
                        texts[116].setLength(0);
                        for (int i = 0; i < texts[117].length(); i++)
                        {
                            texts[116].append("*");
                        }
                        for (int lang = 0; lang < 1; lang++)
                        {
                            textTable[lang][115] = texts[115];
                        }
                    }
                }

                menu.loadItem(20);
                setScreen(2);
                break;

            // Sets the first entry of row 10 to 19 + intVal before loading item 10; intVal 2 gives
            // 21.
            case 29: // '\035'
                tables[10][0] = 19 + intVal;
                menu.loadItem(10);
                break;

            // Account commands. 0 saves the profile and opens item 20 when submitter is neither
            // busy nor sending, otherwise item 21. 1 and 2 send a request. 3 resets to the default
            // credentials. 4 resets the credentials and opens item 4.
            case 30: // '\036'
            {
                if (intVal == 0)
                {
                    if (!submitter.busy && !submitter.sending)
                    {
                        effects.saveProfile(submitter.userId, false);
                        menu.loadItem(20);
                    } else
                    {
                        menu.loadItem(21);
                    }
                    break;
                }

                // Copies the edited credentials into submitter and waits on screen 201, returning
                // to phase 2. A request deferred by case 31 is sent now; otherwise request type 0
                // (for 1) or 1 (for 2) is sent, and case 30 with argument 0 is queued for both
                // success and failure.
                if (intVal == 1 || intVal == 2)
                {
                    for (int lang = 0; lang < 1; lang++)
                    {
                        submitter.userId = textTable[lang][114].toString();
                        submitter.password = textTable[lang][115].toString();
                    }

                    nextPhase = 2;
                    setScreen(201);
                    if (pendingRequest != -1)
                    {
                        // intVal 1 appends 0 and intVal 2 appends 1, matching the request type
                        // chosen in the other branch.
                        queryString = (new StringBuffer()).append(queryString).append("&aa=").append(intVal != 1 ? 1 : 0).toString();
                        submitter.submit(pendingRequest, pendingRequestArg, queryString);
                    } else
                    {
                        pendingAction = 30;
                        pendingArg = 0;
                        errorAction = 30;
                        errorArg = 0;
                        submitter.submit(intVal != 1 ? 1 : 0, 0, "");
                    }
                    break;
                }

                // Logout: after saving the profile, submitter's session flags are cleared and
                // flags[6] is set to 1. The default user's profile and, when stateLoaded is set,
                // its game state are loaded. The final call then takes the idle branch of argument
                // 0.
                if (intVal == 3)
                {
                    effects.saveProfile(submitter.userId, false);
                    submitter.busy = false;
                    submitter.sending = false;
                    submitter.userId = "DEFAULTUSER";
                    submitter.password = "^PASSWORD^";
                    flags[6] = 1;

                    for (int lang = 0; lang < 1; lang++)
                    {
                        textTable[lang][114] = new StringBuffer("DEFAULTUSER");
                        textTable[lang][115] = new StringBuffer("^PASSWORD^");
                        textTable[lang][116] = new StringBuffer("*******");
                    }

                    effects.loadProfile(submitter.userId);
                    if (stateLoaded)
                    {
                        effects.loadGameState(submitter.userId);
                    }
                    if (sound.ready)
                    {
                        sound.play(0, -1);
                    } else
                    {
                        sound.stop();
                    }
                    handleAction(30, 0, 1, false);
                } else
                if (intVal == 4)
                {
                    submitter.userId = "DEFAULTUSER";
                    submitter.password = "^PASSWORD^";
                    menu.loadItem(4);
                }
                break;
            }

            // Follow-up after a score upload. Case 31 queues intVal as the success argument and 1,
            // 4 or 6 as the failure argument for uploads 0, 3 and 5. So 0 and 1 are success and
            // failure of a single score, 3 and 4 of the default batch, 5 and 6 of batch 5.
            case 35: // '#'
                flags[7] = 0;
                if (intVal == 0)
                {
                    showDialog(130, 99, 0, false);
                } else
                if (intVal == 4)
                {
                    handleAction(15, 0, 0, false);
                } else
                if (intVal == 3)
                {
                    showDialog(134, 99, 0, false);
                } else
                if (intVal == 1)
                {
                    // With no lives left the run is over and item 14 opens; otherwise the
                    // best-score list is shown.
                    if (lives <= 0)
                    {
                        menu.loadItem(14);
                    } else
                    {
                        handleAction(20, 0, 0, false);
                    }
                } else
                if (intVal == 5)
                {
                    showDialog(134, 99, 0, false);
                } else
                if (intVal == 6)
                {
                    menu.loadItem(21);
                    setScreen(2);
                }
                break;

            // Builds the score query. 0 sends slot:score. 1 sends nothing and runs case 35 with
            // the stored errorArg. Any other value lists each slot whose starMask bit is set, so
            // starMask 5 gives entries for slots 0 and 2, each ended by '#'.
            case 31: // '\037'
            {
                String s = "&gameFolder=jumpmania/";
                String s1;
                if (intVal == 0)
                {
                    s1 = (new StringBuffer()).append("&gid=7&score=").append(slot).append(":").append(score).toString();
                } else
                if (intVal == 1)
                {
                    handleAction(35, errorArg, 0, false);
                    break;
                } else
                {
                    s1 = "&gid=7&score=";
                    for (int i = 0; i < 3; i++)
                    {
                        if ((starMask & 1 << i) != 0)
                        {
                            s1 = (new StringBuffer()).append(s1).append(i).append(":").append(bestScores[i]).append("#").toString();
                        }
                    }
                }

                pendingAction = 35;
                pendingArg = intVal;
                errorAction = 35;

                if (intVal == 0)
                {
                    errorArg = 1;
                } else
                if (intVal == 3)
                {
                    errorArg = 4;
                    flags[9] = 0;
                } else
                if (intVal == 5)
                {
                    errorArg = 6;
                    flags[9] = 1;
                }

                flags[7] = 1;

                // When submitter is idle the request is kept in pendingRequest, pendingRequestArg
                // and queryString, and item 20 opens; case 30 sends it later. Otherwise it is sent
                // now from the wait screen.
                if (!submitter.busy && !submitter.sending)
                {
                    pendingRequest = 3;
                    pendingRequestArg = intVal;
                    queryString = s1;
                    menu.loadItem(20);
                } else
                {
                    flags[7] = 0;
                    setScreen(201);
                    submitter.submit(3, intVal, s1);
                }
                break;
            }

            // Records the run's score when it beats bestScores[slot], sets that slot's bit in
            // starMask (only bits 0 to 2 kept), and mirrors any set bit into flags[8]. With
            // starMask 2 and slot 0, the result is 3. The new score is also formatted into
            // textTable[0][104].
            case 5: // '\005'
            {
                dialogOpen = false;
                newBest = false;
                lives = 80;

                if (score > bestScores[slot])
                {
                    bestScores[slot] = score;
                    newBest = true;
                    starMask = starMask & 0x7 | 1 << slot;
                    flags[8] = starMask != 0 ? 1 : 0;

                    for (int lang = 0; lang < 1; lang++)
                    {
                        if (textTable[lang][104] == null)
                        {
                            textTable[lang][104] = new StringBuffer();
                        }

                        pngLoader.writeNumber(textTable[lang][104], score, 0, 0, false);
                    }

                    menu.loadItem(15);
                } else
                {
                    handleAction(20, 0, 0, false);
                }
                break;
            }

            // Game over: same best-score update as case 5, but music stops, the save markers are
            // cleared and lives drops to 0, so a run without a new best opens item 14.
            case 26: // '\032'
            {
                dialogOpen = false;
                sound.stop();

                flags[0] = 0;
                hasSave = false;
                setScreen(2);
                newBest = false;
                lives = 0;

                if (score > bestScores[slot])
                {
                    bestScores[slot] = score;

                    for (int lang = 0; lang < 1; lang++)
                    {
                        if (textTable[lang][104] == null)
                        {
                            textTable[lang][104] = new StringBuffer();
                        }

                        pngLoader.writeNumber(textTable[lang][104], score, 0, 0, false);
                    }

                    newBest = true;
                    starMask = starMask & 0x7 | 1 << slot;
                    flags[8] = starMask != 0 ? 1 : 0;
                    menu.loadItem(15);
                } else
                {
                    menu.loadItem(14);
                }
                break;
            }

            // Level complete. A nonzero rank adds 2 points per full hundred plus 2 for any
            // remainder, so rank 250 gives 6, rank 300 gives 6 and rank 1 gives 2.
            case 27: // '\033'
            {
                dialogOpen = false;
                sound.stop();
                if (rank != 0)
                {
                    int bonus = rank / 100 * 2 + (rank % 100 != 0 ? 2 : 0);
                    effects.addScore(bonus);
                }

                // The stored best and the new level score are formatted before the best is
                // updated, so both values are available for display.
                pngLoader.writeNumber(texts[61], levelScores[stage], 0, 0, false);
                pngLoader.writeNumber(texts[60], levelScore, 0, 0, false);

                if (levelScore > levelScores[stage])
                {
                    levelScores[stage] = levelScore;
                }

                lives = 80;
                // Advancing stage also raises maxStage[slot], which unlocks the stage for case 11.
                stage++;

                if (stage > maxStage[slot])
                {
                    maxStage[slot] = stage;
                }

                menu.loadItem(19);
                setScreen(2);
                break;
            }

            case 32: // ' '
            {
                // Opens item 24 while any starMask bit is set, otherwise item 15.
                handleAction(1, starMask != 0 ? 24 : 15, 0, false);
                break;
            }

            // Opens a language-dependent login page with the user id and password as path parts.
            // The app exits through case 15 when the platform needs it to. Exceptions fall through
            // to the redraw.
            case 33: // '!'
            {
                try
                {
                    String base;

                    if (language == 1)
                    {
                        base = "http://m.studio.example/ru/login/";
                    } else
                    {
                        base = "http://m.studio.example/en/login/";
                    }
                    String url = (new StringBuffer()).append(base).append(submitter.userId).append("/").append(submitter.password).append("/").toString();

                    if (Jumpmania.getInstance().platformRequest(url))
                    {
                        handleAction(15, 0, 0, false);
                    }

                    return true;
                } catch (Exception e) { }
                break;
            }

            case 34: // '"'
            {
                // Argument 0 opens the hall-of-fame page, with slot and scoreSaved[slot] added
                // when intVal2 is 2, and exits if the platform requires it.
                if (intVal == 0)
                {
                    try
                    {
                        String url;

                        if (language == 1)
                        {
                            url = "http://m.studio.example/ru/hall_of_fame/jumpmania/";
                        } else
                        {
                            url = "http://m.studio.example/en/hall_of_fame/jumpmania/";
                        }

                        if (intVal2 == 2)
                        {
                            url = (new StringBuffer()).append(url).append(slot).append("/0/").append(scoreSaved[slot]).append("/").toString();
                        }

                        if (Jumpmania.getInstance().platformRequest(url))
                        {
                            handleAction(15, 0, 0, false);
                            return true;
                        }
                    } catch (Exception e) { }
                }

                // When no page was opened, intVal2 picks the next step: 1 opens item 21, 2 checks
                // lives like case 35, and 3 exits.
                if (intVal2 == 1)
                {
                    menu.loadItem(21);
                    setScreen(2);
                } else
                if (intVal2 == 2)
                {
                    if (lives <= 0)
                    {
                        menu.loadItem(14);
                    } else
                    {
                        handleAction(20, 0, 0, false);
                    }
                } else
                if (intVal2 == 3)
                {
                    handleAction(15, 0, 0, false);
                }

                break;
            }

        }

        redraw = true;
        return true;
    }

    /**
     * Handles a finished network wait; called from screen 201 after setScreen(nextPhase). In mode
     * 0, a resultCode of -1 means success. A type 3 reply is parsed there, and parsing can turn it
     * into failure code 5.
     */
    public void processLoginState()
    {
        if (submitter.mode == 0)
        {
            if (submitter.resultCode == -1)
            {
                // While a request other than types 0 and 1 is in progress the profile is not
                // reloaded; otherwise the session is marked as sending, flags[6] is cleared, and
                // profile, saved state and music are restored.
                if ((submitter.sending || submitter.busy) && submitter.requestType != 0 && submitter.requestType != 1)
                {
                    ;
                } else
                {
                    submitter.sending = true;
                    flags[6] = 0;
                    effects.loadProfile(submitter.userId);
                    if (stateLoaded)
                    {
                        effects.loadGameState(submitter.userId);
                    }
                    if (sound.ready)
                    {
                        sound.play(0, -1);
                    } else
                    {
                        sound.stop();
                    }
                }

                if (submitter.requestType == 3)
                {
                    parseScoreString();
                }
            }

            // Checked again because parseScoreString may have set resultCode to 5.
            if (submitter.resultCode != -1)
            {
                int i = submitter.resultCode;

                // Codes other than 0 and 5 end the session, set flags[6] and show dialog 118 +
                // code with case 30 as follow-up; code 2 shows text 120. Codes 0 and 5 keep the
                // session and use the queued error action.
                if (i != 0)
                {
                    i = submitter.resultCode;

                    if (i != 5)
                    {
                        submitter.sending = false;
                        submitter.busy = false;
                        flags[6] = 1;
                        showDialog(118 + submitter.resultCode, 30, 0, true);
                        return;
                    }
                }

                showDialog(118 + submitter.resultCode, errorAction, errorArg, true);
            } else
            {
                // On success the queued action runs, then all pending fields reset to -1; case 30
                // relies on pendingRequest being -1 when no request is deferred.
                handleAction(pendingAction, pendingArg, 0, false);
                pendingAction = pendingArg = errorAction = errorArg = pendingRequest = pendingRequestArg = -1;
                queryString = "";
            }

            return;
        }

        // Modes 1 and 2 only run the queued action on success, without clearing the queue.
        if (submitter.mode == 1 || submitter.mode == 2)
        {
            if (submitter.resultCode == -1)
            {
                handleAction(pendingAction, pendingArg, 0, false);
            }

            return;
        } else
        {
            return;
        }
    }

    // parses the server reply: groups of slot:value:... separated by '#'
    private void parseScoreString()
    {
        try
        {
            int seenMask = 0;
            char chars[] = submitter.response.toCharArray();
            int field = 0;
            int start = 2;
            int previous = -1;
            int slotIndex = -1;

            for (int pos = start; pos < chars.length; pos++)
            {
                char ch = chars[pos];
                if (ch == '#' || ch == ':' || ch >= '0' && ch <= '9')
                {
                    if (ch == ':' || ch == '#')
                    {
                        // An empty field, as in "0::", makes this throw, and the catch turns that
                        // into failure code 5. Digits after the last separator are never parsed.
                        int value = Integer.valueOf(String.valueOf(chars, start, pos - start)).intValue();
                        switch (field)
                        {
                            default:
                                break;

                            case 0: // '\0'
                                slotIndex = value;
                                break;

                            case 1: // '\001'
                                int savedScore = value;
                                if (slotIndex >= 0 && slotIndex < scoreSaved.length)
                                {
                                    scoreSaved[slotIndex] = savedScore;
                                    // Slot numbers 3 and above still store a score but set no bit,
                                    // because the mask keeps bits 0 to 2 only.
                                    seenMask |= 1 << slotIndex & 0x7;
                                }
                                break;

                            case 2: // '\002'
                            case 3: // '\003'
                            case 4: // '\004'
                                pngLoader.writeNumber(texts[129 + field], value, 0, 0, false);
                                break;
                        }
                        start = pos + 1;
                        field++;
                    }
                    if (ch == '#' && pos != chars.length - 1)
                    {
                        field = 0;
                    }
                } else
                {
                    submitter.resultCode = 5;
                    break;
                }
            }

            // Slots the server confirmed lose their pending bit, and flags[8] stays 1 only while
            // some bit remains.
            starMask = starMask & 0x7 & ~(seenMask & 0x7);
            flags[8] = starMask != 0 ? 1 : 0;
        } catch (Exception exception)
        {
            submitter.resultCode = 5;
        }
    }

    /**
     * Runs once, when the last resource has loaded. It sets up text, sprites, menu tables,
     * keyboard geometry, credentials and buttons, then opens the first menu.
     */
    private void initGame()
    {
        texts = textTable[language];
        if (!firstRun && stateLoaded)
        {
            effects.loadGameState(ScoreSubmitter.getInstance().userId);
        }
        frame = frameSets[0];
        secondFrame = frameSets[1];
        System.gc();
        spriteSets = (new Sprite[][] {
            {
                null, null, null, null, sprites[75], sprites[88], sprites[90], null
            }, {
                null, null, null, null, sprites[75], null, null, null
            }, {
                null, null, null, null, sprites[75], null, sprites[90], sprites[76]
            }
        });
        Sprite sprite = sprites[70];
        // Halves the value at (6, 0) of sprites 70 and 71 in place before they become fonts[0] and
        // fonts[1]; a second call would halve them again.
        sprites[70].setValue(6, 0, sprite.getValue(6, 0) / 2);
        Sprite sprite1 = sprites[71];
        sprites[71].setValue(6, 0, sprite1.getValue(6, 0) / 2);
        fonts = (new Sprite[] {
            sprites[70], sprites[71], sprites[72], sprites[73]
        });
        // Rows use the same numbers passed to menu.loadItem. Code elsewhere patches column 0 of
        // rows 7 and 10, columns 6 and 7 of row 25, and columns 0, 6, 7 and 10 of row 23 (through
        // showDialog).
        tables = (new int[][] {
            {
                0, -1, -1, -1, -2, 2, 1, 2, 0, -1, 
                -1, 0, 0, 128, 0, 0, 1
            }, {
                1, -1, -1, -1, -1, 2, 8, 2, 0, -1, 
                -1, 0, 0, 128, 0, 0, 0
            }, {
                2, -1, -1, -1, -7, 2, 0, 0, 0, -1, 
                1, 0, 0, 128, 0, 0, 0
            }, {
                3, -1, -1, -12, -13, 2, 1, 4, 0, -1, 
                1, 0, 0, 128, 0, 0, 0
            }, {
                4, -1, -1, -12, -13, 2, 1, 2, 0, -1, 
                1, 0, 0, 128, 0, 0, 0
            }, {
                5, -1, -1, -12, -13, 2, 1, 2, 4, -1, 
                1, 0, 0, 128, 0, 0, 1
            }, {
                6, -1, -1, -1, -1, 0, 1, 4, 4, -1, 
                2, 0, 0, 128, 0, 1, 1
            }, {
                17, -1, -1, -12, -13, 0, 1, 4, 4, -1, 
                0, 0, 0, 128, 0, 1, 1
            }, {
                10, -1, -1, -1, -1, 0, 25, 0, 4, -1, 
                17, 0, 0, 128, 0, 1, 0
            }, {
                0, -1, -1, -1, -4, 1, 0, 0, 0, -1, 
                7, 1, 0, 208, 1, 1, 1
            }, {
                5, -1, -1, -1, -13, 2, 1, 5, 4, -1, 
                19, 0, 0, 128, 0, 0, 1
            }, {
                11, -1, -1, -1, -1, 2, 1, 2, 4, -1, 
                1, 0, 0, 128, 0, 0, 0
            }, {
                12, -1, -1, -1, -13, 2, 14, 0, 0, -1, 
                1, 0, 0, 128, 1, 0, 0
            }, {
                13, -1, -1, -1, -1, 2, 1, 12, 4, -1, 
                1, 0, 0, 128, 0, 0, 0
            }, {
                14, -1, -1, -12, -13, 2, 12, 1, 4, -1, 
                -1, 0, 0, 128, 0, 0, 0
            }, {
                16, -1, -1, -12, -13, 2, 31, 0, 4, -1, 
                -1, 0, 0, 128, 0, 0, 0
            }, {
                2, -1, -1, -1, -1, 1, 22, 0, 4, -1, 
                15, 0, 0, 128, 0, 0, 0
            }, {
                41, -1, -1, -1, -13, 1, 0, 0, 4, -1, 
                18, 0, 0, 128, 0, 0, 1
            }, {
                28, -1, -1, -1, -1, 2, 1, 2, 0, 1, 
                0, 2, 0, 128, 0, 2, 1
            }, {
                40, -1, -1, -12, -13, 2, 22, 0, 0, -1, 
                -1, 0, 0, 128, 0, 0, 0
            }, {
                23, -1, -1, -12, -13, 2, 1, 4, 0, -1, 
                -1, 0, 0, 128, 0, 0, 0
            }, {
                24, -1, -1, -12, -13, 2, 1, 4, 0, -1, 
                -1, 0, 0, 128, 0, 0, 0
            }, {
                -1, -8, -9, -12, -13, 2, 1, 20, 0, 24, 
                23, 0, 0, 128, 0, 0, 0
            }, {
                -1, -1, -1, -12, -13, 2, -1, 0, 4, -1, 
                26, 0, 0, 128, 0, 0, 0
            }, {
                25, -1, -1, -12, -13, 2, 31, 3, 0, -1, 
                1, 0, 0, 128, 0, 0, 1
            }, {
                135, -1, -1, -12, -13, 2, -1, 3, 0, -1, 
                1, 0, 0, 128, 0, 0, 0
            }, {
                -1, -1, -1, -1, -1, 1, 0, 0, 0, 28, 
                29, 0, 0, 128, 3, 1, 0
            }, {
                136, -1, -1, -12, -2, 0, 36, 3, 0, 30, 
                31, 1, 0, 128, 0, 1, 0
            }
        });
        // Three style rows built from the current layout fields; the third leaves out gapB, halves
        // cellGap and sets column 10 to 1.
        styleTables = (new int[][] {
            {
                leftOffset, topMargin, gapA, gapB, gapC, spacing, spacingAlt, cellSize, 0, cellGap, 
                0, 0
            }, {
                leftOffset, topMargin, gapA, gapB, gapC, spacing, spacingAlt, cellSize, 0, 0, 
                0, 0
            }, {
                leftOffset, topMargin, gapA, 0, gapC, spacing, spacingAlt, cellSize, 0, cellGap / 2, 
                1, 0
            }
        });
        playerWidth = sprites[3].width;
        playerHeight = sprites[3].height;
        // Copies each choice's current value into stateCopy.
        for (int i = 0; i < choiceTables.length; i++)
        {
            stateCopy[i][0] = choiceTables[i][0];
        }

        // Both key sets are 42 characters, so with 8 columns keyboardRows is 42 / 8 = 5 plus 1 for
        // the remainder, which gives 6.
        BaseScreen.keysLower = new StringBuffer("abcdefghijklmnopqrstuvwxyz_.$-0123456789\\[");
        BaseScreen.keysUpper = new StringBuffer("ABCDEFGHIJKLMNOPQRSTUVWXYZ_.$-0123456789\\[");
        keyboardRows = BaseScreen.keysUpper.length() / BaseScreen.keyCols + (BaseScreen.keysUpper.length() % BaseScreen.keyCols != 0 ? 1 : 0);
        keyWidth = screenWidth / BaseScreen.keyCols;
        keyHeight = keyWidth + 2;
        // Width covers keyCols - 1 key steps plus one key sprite. With a 240-pixel screen and 8
        // columns, keyWidth is 30 and keyHeight 32.
        int keyboardWidth = (BaseScreen.keyCols - 1) * keyWidth + sprites[76].width;
        int keyboardHeight = (keyboardRows - 1) * keyHeight + sprites[76].height;
        // The subtraction binds tighter than the shift, so the keyboard is centred; the two later
        // adjustments move it up by a net 2 pixels.
        keyboardX = screenWidth - keyboardWidth >> 1;
        keyboardY = screenHeight - keyboardHeight >> 1;
        keyboardY -= 24;
        keyboardY += 22;
        // Frame around the keyboard: one key width of margin on each side and one and a half key
        // heights above it.
        layoutValues[6] = keyboardX - keyWidth;
        layoutValues[7] = keyboardY - keyHeight - keyHeight / 2;
        layoutValues[8] = keyboardWidth + keyWidth * 2;
        layoutValues[9] = keyboardHeight + keyHeight * 2;
        textY = keyboardY - (keyHeight + keyHeight / 2) / 2;
        textY += 10;

        // The inner loop writes the same two entries textFields.length times, so each ends up as
        // one copy of the current credentials.
        for (int lang = 0; lang < 1; lang++)
        {
            for (int field = 0; field < textFields.length; field++)
            {
                textTable[lang][114] = new StringBuffer(submitter.userId);
                textTable[lang][115] = new StringBuffer(submitter.password);
            }
        }

        // A stored non-default user counts as logged in: submitter is marked busy and flags[6] is
        // cleared, as on a successful login.
        if (!submitter.userId.endsWith("DEFAULTUSER"))
        {
            submitter.busy = true;
            flags[6] = 0;
        }

        // Replaced by the MIDlet-Version property; if reading it throws, "0.0.0" is used instead.
        // The result is appended to text 6.
        String s = "1.80.01";

        try
        {
            s = Jumpmania.getInstance().getAppProperty("MIDlet-Version");
        } catch (Exception exception)
        {
            s = "0.0.0";
        }

        for (int lang = 0; lang < 1; lang++)
        {
            textTable[lang][6].append(s);
        }

        flags[3] = 1;
        // Slot i holds the normal image of button i and slot i + layout.length its pressed image;
        // imageSizes keeps width and height per button.
        images = new Image[layout.length * 2];
        imageSizes = new int[layout.length][3];

        // A 480-pixel screen gets 90, widths from 320 to 400 get 70, and narrower ones 50;
        // layoutButtons resets this value.
        if (screenWidth > 400)
        {
            buttonSize = 90;
        } else
        if (screenWidth >= 320)
        {
            buttonSize = 70;
        } else
        {
            buttonSize = 50;
        }

        // loadImages needs the arrays and buttonSize set above, layoutButtons needs the sizes it
        // fills in, and the menu is created only after both.
        loadImages();
        layoutButtons();
        menu = new ListMenu(this);

        // On a first run item 1 opens. Otherwise sound.ready is restored from choiceTables[0][0]
        // before music starts and item 2 opens.
        if (firstRun)
        {
            menu.loadItem(1);
        } else
        {
            if (choiceTables[0][0] == 0)
            {
                sound.ready = false;
            } else
            {
                sound.ready = true;
            }

            sound.play(0, -1);
            menu.loadItem(2);
            tables[25][6] = 1;
            tables[25][7] = 3;
        }

        setScreen(2);
        pngLoader.heldKeys = 0;
        pngLoader.pendingKeys = 0;
    }

    /**
     * Puts text index i and follow-up action j with argument k into menu row 23 and shows it on
     * the menu screen. With flag set, soft-key entry 26 gets the same action and argument and row
     * 23 points at it; otherwise column 10 becomes -1.
     */
    public void showDialog(int i, int j, int k, boolean flag)
    {
        tables[23][0] = i;
        tables[23][6] = j;
        tables[23][7] = k;

        if (flag)
        {
            tables[23][10] = 26;
            softKeyEntries[26][1] = j;
            softKeyEntries[26][2] = k;
        } else
        {
            tables[23][10] = -1;
        }

        menu.loadItem(23);
        setScreen(2);
    }

    /**
     * Only rows whose column 9 is 0 or 2 get images. If either file fails, the size stays
     * buttonSize square; when the normal image loads but the pressed one fails, the size is still
     * buttonSize, because the size is read only after both loads.
     */
    public void loadImages()
    {
        for (int i = 0; i < layout.length; i++)
        {
            if (layout[i][9] != 0 && layout[i][9] != 2)
            {
                continue;
            }

            int width = buttonSize;
            int height = buttonSize;

            try
            {
                images[i] = Image.createImage((new StringBuffer()).append(basePath).append("/bn").append(i).append(".png").toString());
                images[i + layout.length] = Image.createImage((new StringBuffer()).append(basePath).append("/bp").append(i).append(".png").toString());
                width = images[i].getWidth();
                height = images[i].getHeight();
            } catch (Exception exception) { }

            imageSizes[i][0] = width;
            imageSizes[i][1] = height;
        }
    }

    /**
     * Places button 0 by its centre, 5 pixels in from the top-right corner. The three branches
     * differ only in the buttonSize they set.
     */
    public void layoutButtons()
    {
        if (screenWidth > 400)
        {
            layout[0][1] = screenWidth - imageSizes[layout[0][0]][0] / 2 - 5;
            layout[0][2] = imageSizes[layout[0][0]][1] / 2 + 5;
            buttonSize = 90;
        } else
        if (screenWidth >= 320 && screenHeight >= 400)
        {
            layout[0][1] = screenWidth - imageSizes[layout[0][0]][0] / 2 - 5;
            layout[0][2] = imageSizes[layout[0][0]][1] / 2 + 5;
            buttonSize = 90;
        } else
        {
            layout[0][1] = screenWidth - imageSizes[layout[0][0]][0] / 2 - 5;
            layout[0][2] = imageSizes[layout[0][0]][1] / 2 + 5;
            buttonSize = 50;
        }
        // The area below button 0 is split into three equal columns for rows 1 (left), 2 (middle)
        // and 3 (right). On a 240x320 screen with a 40x40 button 0, top is 45, each column is 80
        // wide and 275 high, and the centres are at x 40, 120 and 200, y 182.
        int top = layout[0][2] + imageSizes[layout[0][0]][1] / 2;
        int columnWidth = screenWidth / 3;
        int areaHeight = screenHeight - top;
        layout[1][1] = columnWidth / 2;
        layout[1][2] = top + areaHeight / 2;
        imageSizes[1][0] = columnWidth;
        imageSizes[1][1] = areaHeight;
        layout[3][1] = screenWidth - columnWidth / 2;
        layout[3][2] = top + areaHeight / 2;
        imageSizes[3][0] = columnWidth;
        imageSizes[3][1] = areaHeight;
        layout[2][1] = screenWidth / 2;
        layout[2][2] = top + areaHeight / 2;
        imageSizes[2][0] = columnWidth;
        imageSizes[2][1] = areaHeight;

        // Column 0 of each row selects which imageSizes entry gives its size. Column 4 is the
        // square of half the width, and columns 5 to 8 are top, bottom, left and right edges
        // around the centre.
        for (int index = 0; index < layout.length; index++)
        {
            int height = imageSizes[layout[index][0]][1];
            int width = imageSizes[layout[index][0]][0];
            layout[index][4] = (width / 2) * (width / 2);
            layout[index][5] = layout[index][2] - (height >> 1);
            layout[index][6] = layout[index][2] + (height >> 1);
            layout[index][7] = layout[index][1] - (width >> 1);
            layout[index][8] = layout[index][1] + (width >> 1);
        }
    }

    /**
     * -999999 marks each touch coordinate and the touch time as unset.
     */
    public void resetState()
    {
        actionCode = touchIdle;
        pointerX = -999999;
        pointerY = -999999;
        dragX = -999999;
        dragY = -999999;
        startX = -999999;
        startY = -999999;
        dragging = false;
        touchStartTime = -999999L;
    }

    public void run()
    {
        // Waits for the screen to become visible. After about 10000 yields it forces visibility,
        // sets painting and calls sizeChanged(-1, -1), and the next pass leaves the loop.
        int i = 10000;
        do
        {
            if (screenVisible)
            {
                break;
            }

            Thread.yield();
            if (i-- < 0)
            {
                screenVisible = true;
                painting = true;
                canvas.sizeChanged(-1, -1);
            }
        } while (true);

        started = true;
        initialize();

        // With no assets loaded yet the splash sequence starts; otherwise painting is simply
        // enabled.
        if (assetIndex == 0)
        {
            setScreen(0);
        } else
        {
            painting = true;
        }

        long lastFrame = 0L;

        while (running)
        {
            long frameStart = System.currentTimeMillis();

            if (painting)
            {
                // painting is cleared while the frame is computed and set again before the
                // refresh.
                painting = false;
                if (canvas.layoutMode == 0)
                {
                    update();
                } else
                {
                    // When the canvas is not in layout mode 0, only keys are polled, and either
                    // key bit 0x40000 or 0x8000 ends the loop.
                    pngLoader.updateKeys();

                    if ((pngLoader.heldKeys & 0x40000) == 0x40000)
                    {
                        running = false;
                    } else
                    if ((pngLoader.heldKeys & 0x8000) == 0x8000)
                    {
                        running = false;
                    }
                }

                painting = true;
                canvas.refresh();
                long frameTime = System.currentTimeMillis() - frameStart;
                // Frames are capped at 50 ms: a frame that took 30 ms sleeps 20 ms, while a slower
                // one only yields.
                if (frameTime < 50L)
                {
                    try
                    {
                        Thread.sleep(50L - frameTime);
                    } catch (Exception exception) { }
                } else
                {
                    Thread.yield();
                }
            } else
            {
                Thread.yield();
            }
        }

        // A nonzero exitCode leaves through ExitTask; otherwise the MIDlet is destroyed directly.
        if (exitCode != 0)
        {
            painting = false;
            (new ExitTask(Jumpmania.getInstance())).execute(exitCode);
        } else
        {
            Jumpmania.getInstance().destroyApp(false);
        }
    }

    public void paint(Graphics g)
    {
    }

    public void initialize()
    {
        super.initialize();
    }

    /**
     * setScreen calls startLevelLoading and startLevel when entering phases 3 and 4, and update
     * calls updateKeyboard, updateLevelLoading, updatePlay and onResult each tick; in this class
     * they do nothing.
     */
    protected void startLevelLoading()
    {
    }

    protected void startLevel()
    {
    }

    protected void updateKeyboard()
    {
    }

    protected void updateLevelLoading()
    {
    }

    protected void updatePlay()
    {
    }

    protected void onResult()
    {
    }

    protected void paintPlay()
    {
    }

    public void paintMenuBackground(ListMenu list, Painter g)
    {
    }

    public void paintMenuOverlay(ListMenu list, Painter g)
    {
    }

    public JumpmaniaScreen()
    {
    }

    /**
     * Called once per frame from run() while the canvas is in layout mode 0; keys are polled
     * before the phase handler runs.
     */
    public void update()
    {
        pngLoader.updateKeys();

        switch (phase)
        {
            case 0: // '\0'
                // Each title frame stays for 1.5 s. With two frames, indices 0 and 1 are shown
                // through setScreen(0); index 2 loads the final title image and backdates
                // splashStart so the test passes on the next tick; index 3 starts loading.
                if (System.currentTimeMillis() - splashStart > 1500L)
                {
                    titleIndex++;
                    if (titleIndex == BaseScreen.titleFrames.length)
                    {
                        splashStart = System.currentTimeMillis() - 1500L;
                        redraw = true;
                        try
                        {
                            splash = Image.createImage((new StringBuffer()).append(basePath).append("/t.png").toString());
                        } catch (Exception exception) { splash = null; }
                    } else
                    if (titleIndex > BaseScreen.titleFrames.length)
                    {
                        setScreen(1);
                        break;
                    } else
                    {
                        setScreen(0);
                    }
                }
                break;

            case 1: // '\001'
                updateLoading();
                break;

            case 2: // '\002'
                menu.handleInput();
                break;

            // The keyboard screen updates the keyboard and the menu in the same tick.
            case 200:
                updateKeyboard();
                menu.handleInput();
                break;

            case 201:
                redraw = true;
                // timeout counts ticks, so 1000 is at least about 50 s at the frame cap. When it
                // runs out, the request is treated as finished with code 0, which leads to dialog
                // 118.
                if (timeout-- <= 0)
                {
                    requestState = 1;
                    submitter.resultCode = 0;
                }

                // setScreen(201) sets requestState to -1, so these branches run only once it
                // becomes 0 or 1; both return to nextPhase and then handle the result.
                if (requestState == 1) {
                    setScreen(nextPhase);
                    processLoginState();
                }

                if (requestState == 0) {
                    setScreen(nextPhase);
                    processLoginState();
                }

                break;

            default:
                break;

            case 3: // '\003'
                updateLevelLoading();
                break;

            case 4: // '\004'
                updatePlay();
                break;

            case 10: // '\n'
                onResult();
                break;
        }
    }

    /**
     * Loads resources one chunk per tick. When a chunk finishes, the next resource starts; after
     * the last one, memory is collected and initGame runs.
     */
    protected void updateLoading()
    {
        chunkDone = pngLoader.loadNextChunk();

        if (chunkDone)
        {
            assetIndex++;
            if (assetIndex < resourcePaths.length)
            {
                pngLoader.loadResource(assetIndex);
            } else
            {
                System.gc();
                nextScreen = screenId;
                initGame();
            }
        }
    }

    /**
     * Prepares the target screen and only then stores it in phase, so code called from these cases
     * still sees the previous phase.
     */
    public void setScreen(int newScreen)
    {
        redraw = true;
        switch (newScreen)
        {
            case 0: // '\0'
                try
                {
                    // A missing title frame backdates splashStart so update moves on in the next
                    // tick.
                    splash = Image.createImage((new StringBuffer()).append(basePath).append(BaseScreen.titleFrames[titleIndex]).toString());
                    splashStart = System.currentTimeMillis();
                    redraw = false;
                } catch (Exception exception)
                {
                    splash = null;
                    splashStart = System.currentTimeMillis() - 1500L;
                }
                break;

            case 1: // '\001'
                pngLoader.loadResource(assetIndex);
                redraw = false;
                break;

            case 2: // '\002'
                redraw = false;
                menu.visible = true;
                break;

            case 3: // '\003'
                startLevelLoading();
                break;

            case 4: // '\004'
                startLevel();
                if (choiceTables[16][0] != 1)
                {
                    controlMode = 0;
                } else
                {
                    controlMode = 1;
                }
                break;

            default:
                break;

            // The keyboard screen starts with an empty input buffer (texts[117]) and the cursor at
            // the top left; case 97 fills the buffer afterwards.
            case 200:
                texts[104] = defaultName;
                texts[117].setLength(0);
                cursorColumn = 0;
                cursorRow = 0;
                menu.loadItem(22);
                break;

            // Starts a network wait with the result pending and a 1000-tick timeout.
            case 201:
                requestState = -1;
                timeout = 1000L;
                break;
        }
        phase = newScreen;
        pngLoader.heldKeys = 0;
        pngLoader.pendingKeys = 0;
        resetState();
    }

}
