/*
 * Keeps a pool of 100 effect slots, each a sprite or a text that moves along a per-type path,
 * animates and is freed when it expires or leaves its clip area, plus ten text slots, score totals
 * and profile saving. addSprite fills a slot and calls initEffect. update then calls stepEffect
 * once per tick after the slot's start delay, and draw renders the slots. update and draw scan
 * only up to lastIndex. Profiles live in record stores: the PROFILES store holds the current
 * profile name, and each profile's own store holds three records. serializeTo and deserializeFrom
 * must walk the same arrays in the same order.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

public class EffectManager {
	/**
	 * Cached GameScreen singleton supplying sprites, texts, trig tables, score fields and the
	 * loader helpers used throughout.
	 */
	private GameScreen gameState;
	// per slot: [0] type, [1] flags, [2],[3] position, [4],[5] drawn position, [6],[7] effect params,
	// [8] clip index, [9] sprite or text index, [10] frame or font sprite, [11] packed width/height,
	// [12] effect state, [13] start delay (low 16 bits) and lifetime (high 16 bits)
	public int[][] effects = new int[100][14];
	/**
	 * lastIndex bounds the update and draw loops, and -1 makes update return at once. effectCount
	 * rises in addSprite and falls in update when a slot is freed.
	 */
	public int lastIndex = 0, effectCount = 0;
	
	private static EffectManager instance;
	
	/**
	 * GameScreen.getInstance must already work when getInstance here is first called.
	 */
	private EffectManager() {
		gameState = GameScreen.getInstance();
	}
	
	public static EffectManager getInstance() {
		if(instance == null) {
			instance = new EffectManager();
		}
		
		return instance;
	}
	
	/**
	 * Nulls row 0 of textTable for indices 104 to 113, the range findFreeSlot hands out, and
	 * zeroes effectCount without freeing any effect slot.
	 */
	public void clearBuffers() {
		for(int j = 104; j <= 113; ++j) {
			for(int i = 0; i < 1; ++i) {
				gameState.textTable[i][j] = null;
			}
		}
		
		effectCount = 0;
	}
	
	/**
	 * Scans ten indices, 104 to 113 inclusive, and returns the first whose text is null, or -1
	 * when all ten are taken.
	 */
	public int findFreeSlot() {
		for(int i = 104; i <= 113; ++i) {
			if(gameState.texts[i] == null) {
				return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * The returned index can be passed as spriteIndex to addSprite with flag 1. On -1 the buffer
	 * is not stored anywhere.
	 */
	public int addText(StringBuffer text) {
		int index = findFreeSlot();
		if(index != -1) {
			gameState.texts[index] = text;
		}
		
		return index;
		
	}
	
	/**
	 * Only the type field is zeroed, which is what marks a slot free; the other fields are
	 * overwritten by the next addSprite. effectCount is left unchanged.
	 */
	public void reset() {
		for(int i = 0; i < effects.length; ++i) {
			effects[i][0] = 0;
		}
		
		lastIndex = -1;
	}
	
	/**
	 * spriteIndex may pack a second index in its high 16 bits: the font sprite for texts, or the
	 * start frame for sprites. realSpriteIndex is a lifetime used only with flag 0x20. Returns the
	 * slot, or -1 when the pool is full or the text is missing.
	 */
	public int addSprite(int type, int flags, int x, int y, int param1, int param2, int clipIndex, int spriteIndex, int realSpriteIndex, int param5) {
		int slotIndex = -1;
		// A slot is free when its type is 0, so callers must pass a nonzero type or the slot will
		// be handed out again.
		for(int i = 0; i < effects.length; ++i) {
			if(effects[i][0] == 0) {
				slotIndex = i;
				break;
			}
		}
		
		if(slotIndex == -1) return slotIndex;
		
		effects[slotIndex][0] = type;
		effects[slotIndex][1] = flags;
		// Only the low 16 bits are kept as the start delay, so 0x12345 becomes 0x2345.
		effects[slotIndex][13] = 0xFFFF & param5;
		
		// Flag 0x40 overrides the caller's position; a sprite is then still centred on (100, 100).
		if((effects[slotIndex][1] & 0x40) != 0) {
			x = 100;
			y = 100;
		}
		
		int width = 0, height = 0, animIndex = 0;
		effects[slotIndex][2] = x;
		effects[slotIndex][3] = y;
		
		// flag 1: the effect shows a text instead of a sprite
		if((effects[slotIndex][1] & 1) != 0) {
			// A low half of 0xFFFF or an empty text slot releases the reserved slot again before
			// anything else is stored.
			if((spriteIndex & 0xFFFF) == 0xFFFF 
				|| gameState.texts[spriteIndex & 0xFFFF] == null) {
				effects[slotIndex][0] = 0;
				return -1;
			}
			
			// For example, 0x0003006A selects font sprite 3 and text 106. With a zero high half,
			// font sprite 70 is used.
			if((spriteIndex & 0xFFFF0000) != 0) {
				animIndex = (spriteIndex >> 16) & 0xFFFF;
				spriteIndex &= 0xFFFF;
			} else {
				animIndex = 70;
			}
			
			width = gameState.pngLoader.measureText(
				gameState.sprites[animIndex], gameState.texts[spriteIndex], -1, false, 0);
			
			height = gameState.pngLoader.measureHeight(
					gameState.sprites[animIndex],
					gameState.texts[spriteIndex]);
			// Flag 4 stops update from advancing frames, and clearing 8 keeps texts out of reverse
			// playback.
			effects[slotIndex][1] |= 4;
			effects[slotIndex][1] &= ~8;
		} else {
			// The high half here becomes the starting frame in field 10, unless flag 8 replaces it
			// below.
			if((spriteIndex & 0xFFFF0000) != 0) {
				animIndex = (spriteIndex >> 16) & 0xFFFF;
				spriteIndex &= 0xFFFF;
			}
			
			width = gameState.sprites[spriteIndex].width;
			height = gameState.sprites[spriteIndex].height;
			
			// Sprites are centred on the given point, e.g. x 50 with width 20 stores 40. Texts
			// keep the point as given.
			effects[slotIndex][2] -= (width >> 1);
			effects[slotIndex][3] -= (height >> 1);
		}
		
		// Width in the high half, height in the low half: 20 by 12 packs to 0x0014000C, which
		// update unpacks with 0xFFFF masks.
		effects[slotIndex][11] = (width << 16) & 0xFFFF0000 | height;
		effects[slotIndex][8] = clipIndex;
		effects[slotIndex][6] = param1;
		effects[slotIndex][7] = param2;
		effects[slotIndex][9] = spriteIndex;
		effects[slotIndex][12] = 0;
		
		// Must run after fields 6, 7 and 12 are set, because it overwrites them for types 3 to 6.
		// It must also run before the flag 8 test below, since type 6 may set that flag.
		initEffect(slotIndex);
		
		if((effects[slotIndex][1] & 0x20) != 0) {
			// The lifetime goes into the high half of field 13; it only counts down once the start
			// delay has run out.
			effects[slotIndex][13] |= (realSpriteIndex << 16) & 0xFFFF0000;
		}
		
		if((effects[slotIndex][1] & 8) != 0) {
			// Reverse playback starts from the value getFrameCount returns.
			effects[slotIndex][10] = gameState.sprites[effects[slotIndex][9]].getFrameCount();
		} else {
			effects[slotIndex][10] = animIndex;
		}
		
		//last x, y
		effects[slotIndex][4] = effects[slotIndex][2];
		effects[slotIndex][5] = effects[slotIndex][3];
		
		// Widens the scan range so update and draw reach the new slot.
		if(slotIndex > lastIndex) {
			lastIndex = slotIndex;
		}
		
		++effectCount;
		return slotIndex;
	}
	
	/**
	 * Types 3 to 6 replace the caller's parameters with randomized ones; types 1 and 2 keep them.
	 */
	private void initEffect(int index) {
		switch(effects[index][0]) {
			case 3:
				final int a = gameState.pngLoader.randomInt(899) / 400 + 2;
				final int b = gameState.pngLoader.randomInt(899) / 400 + 2;
				final int cx = gameState.pngLoader.randomInt(999) / 500;
				final int cy = gameState.pngLoader.randomInt(999) / 500;
				// Packs one byte each: the y direction bit on top, then the x direction bit, then
				// amplitudes b and a. Field 12 starts the angle counter at 1.
				effects[index][6] = (cy << 24) & 0xFF000000
					| (cx << 16) & 0x00FF0000
					| (b << 8) & 0x0000FF00 
					| (a 	   & 0x000000FF);
				effects[index][12] = 1;
			break;
			case 4:
				// Field 6 is the angle counter and field 7 a divisor. In field 12, the high half
				// is the per-tick step and the low half carries mirror and swap bits.
				effects[index][6] = 0;
				effects[index][7] = 7 + gameState.pngLoader.randomInt(30);
				effects[index][12] = (4 + gameState.pngLoader.randomInt(5)) << 16 & 0xFFFF0000
					| gameState.pngLoader.randomInt(7);
			break;
			case 5:
				// A constant velocity with a random sign on each axis, applied by stepEffect the
				// same way as type 1.
				effects[index][6] = (3 + gameState.pngLoader.randomInt(5)) * (gameState.pngLoader.randomInt(1000) > 500 ? 1 : -1);
				effects[index][7] = (3 + gameState.pngLoader.randomInt(5)) * (gameState.pngLoader.randomInt(1000) > 500 ? 1 : -1);
			break;
			case 6:
				// t, in the high half of field 6, starts at 79 and u, in the low half, at 0. In
				// field 12, the high half is the per-tick advance and the low half is the flip
				// bit.
				effects[index][6] = 79 << 16;
				effects[index][7] = 2 + gameState.pngLoader.randomInt(3);
				final int flip = gameState.pngLoader.randomInt(1000) > 500 ? 1 : 0;
				effects[index][12] = (7 + gameState.pngLoader.randomInt(3)) << 16 & 0xFFFF0000
						| flip;
			
				// A flipped sprite also plays in reverse through flag 8.
				if(flip == 1 && (effects[index][1] & 1) == 0) {
					effects[index][1] |= 8;
				}
			break;
		}
	}
	
	public void update() {
		if(lastIndex < 0) {
			return;
		}
		
		boolean active = false;
		// The count is fixed before the loop, and lastIndex is reassigned to each live slot, so
		// afterwards it is the highest live slot seen.
		final int count = lastIndex + 1;
		int i, j;
		
		for(i = 0; i < count; ++i) {
			if(effects[i][0] != 0) {
				active = true;
				lastIndex = i;
				
				int timer = effects[i][13] & 0xFFFF;
				// With a delay of 3 the stored value goes 2, 1, 0, and the effect first steps on
				// the fourth tick.
				if(timer-- > 0) {
					effects[i][13] = (effects[i][13] & ~0xFFFF) | timer;
				} else {
					stepEffect(i);
					
					if((effects[i][1] & 4) == 0) {
						// Steps frames backward when flag 8 is set.
						effects[i][10] = gameState.sprites[effects[i][9]]
						                .advance(effects[i][10], 
						                		((effects[i][1] & 8) != 0) 
					                			? -1 : 1);
						
						// With flag 0x10 the effect plays once and is freed when the frame reaches
						// 0 forward, or the frame count in reverse.
						if((effects[i][1] & 0x10) != 0) {
							if(effects[i][10] == 
								(((effects[i][1] & 8) == 0) 
									? 0 
									: gameState.sprites[effects[i][9]].getFrameCount()) ) {
								effects[i][0] = 0;
							}
						}
					}
					
					if((effects[i][1] & 0x20) != 0) {
						int dtimer = (effects[i][13] >> 16) & 0xFFFF;
						
						// A lifetime of 2 stores 1, then 0, and frees the slot on the third tick.
						if(dtimer-- == 0) {
							effects[i][0] = 0;
						}
						
						effects[i][13] = (effects[i][13] & 0x0000FFFF) | ((dtimer << 16) & 0xFFFF0000);
					}
					
					// The bounding box starts from the drawn position and the packed text size.
					int x0 = effects[i][4];
					int x1 = effects[i][4] + ((effects[i][11] >> 16) & 0xFFFF);
					int y0 = effects[i][5];
					int y1 = effects[i][5] + (effects[i][11] & 0xFFFF);
					
					if((effects[i][1] & 1) == 0) {
						Sprite sprite = gameState.sprites[effects[i][9]];
						
						// For sprites, the current frame's values 3 and 5 offset the box, and
						// values 6 and 7 give its extent.
						x0 += sprite.getValue(3, sprite.getFrame());
						y0 += sprite.getValue(5, sprite.getFrame());
						
						x1 = x0 + sprite.getValue(6, sprite.getFrame());
						y1 = y0 + sprite.getValue(7, sprite.getFrame());
					}
					
					// remove effects that left their clip area
					if(x1 < Sprite.clips[effects[i][8]][0] 
					|| x0 > Sprite.clips[effects[i][8]][4]
					|| y1 < Sprite.clips[effects[i][8]][1]
					|| y0 > Sprite.clips[effects[i][8]][5]) {
						// Clip columns 0 and 1 are the near edges and 4 and 5 the far edges; only
						// a box wholly outside is dropped.
						effects[i][0] = 0;
					}
					
					// Every way a slot is freed in this pass ends here, including types freed
					// inside stepEffect. Flag 2 also clears the text entry and effectCount drops
					// once.
					if(effects[i][0] == 0) {
						if((effects[i][1] & 2) != 0) {
							for(j = 0; j < 1; ++j) {
								gameState.textTable[j][effects[i][9]] = null;
							}
						}
						
						--effectCount;
					}
				}
			}
		}
		
		if(!active) {
			// No live slot was seen, so later updates return at once until addSprite runs.
			lastIndex = -1;
		}
	}
	
	private void stepEffect(int index) {
		// The offset is computed from the base position in fields 2 and 3. Only types 1 and 5 move
		// the base itself.
		int dx = 0, dy = 0;
		
		switch(effects[index][0]) {
			case 1: 
			case 5:
					effects[index][2] += effects[index][6];
					effects[index][3] += effects[index][7];
			break;
			case 2:
				// Advances the phase in field 6 by field 7; the offset stays zero, so the drawn
				// position equals the base.
				final byte p = gameState.cosTable[effects[index][6] % 628];
				effects[index][6] += effects[index][7];
			break;
			case 3:
				final int a   = (effects[index][6] 		   & 0x000000FF);
				final int b   = (effects[index][6] >>  8) & 0x000000FF;
				final int dirA =(effects[index][6] >> 16) & 0x000000FF;
				final int dirB=	(effects[index][6] >> 24) & 0x000000FF;
			
				// The angle in field 12 multiplies the amplitude, so at angle 0 the offset is 0
				// and it grows as the angle rises. The path ends once the angle passes 628.
				dx = (dirA == 0 ? 1 : -1) * a * gameState.cosTable[effects[index][12] % 628] 
						* (effects[index][12] % 628) / 1000;
			
				dy = (dirB == 0 ? 1 : -1) * b * gameState.sinTable[effects[index][12] % 628]
						* (effects[index][12] % 628) / 1000;
			
				effects[index][12] += effects[index][7];
			
				if(effects[index][12] > 628) {
					effects[index][0] = 0;
				}
			break;
			case 4:
				// Combines the trig terms with field 6 as the angle and field 7 as divisor, and
				// shifts x by -10 before the mirror bits apply.
				dx = gameState.cosTable[effects[index][6] % 629] 
						 / effects[index][7]
						 +
					 effects[index][6] 	* gameState.sinTable[effects[index][6] % 629] 
						 / (100 + effects[index][7]) - 10;
	
				dy = gameState.sinTable[effects[index][6] % 629] 
						 / effects[index][7]
						 +
					 effects[index][6] 	* gameState.cosTable[effects[index][6] % 629]
						 / (100 + effects[index][7]);
		
				int step = ((effects[index][12] >> 16) & 0xFFFF);
				int v = effects[index][12] & 0xFFFF;
			
				effects[index][6] += step;
	
				// Low bits of field 12: 1 mirrors x, 2 mirrors y and 4 swaps the axes, applied in
				// that order.
				if((v & 1) == 1) {
					dx = -dx;
				}
	
				if((v & 2) == 2) {
					dy = -dy;
				}
	
				if((v & 4) == 4) {
					final int t = dx;
					dx = dy;
					dy = t;
				}
			break;
			case 6:
				final int t = (effects[index][6] >> 16) & 0xFFFF;
				final int u = (effects[index][6]) & 0xFFFF;
				
				dx = (gameState.sinTable[u % 629] * 1000)
								 * (effects[index][7] - 1)
						 / 2400;
	
				dy = -(
						(1000 * (gameState.sinTable[t % 629] - gameState.sinTable[79])) / 1100
					   * effects[index][7]);
				
				final int distTravelled = ((effects[index][12] >> 16) & 0xFFFF);
				final int trig = effects[index][12] & 0xFFFF;
				
				// t rises by the advance each tick and u by four less. The effect is freed once t
				// passes 628.
				int newT = t + distTravelled;
				int newU = u + distTravelled - 4;
				
				if(newT > 628) {
					effects[index][0] = 0;
				}
			
				effects[index][6] = (newT << 16) & 0xFFFF0000 | newU;
				
				if(trig == 1) {
					dx = -dx;
				}
			break;
		}

		// Every offset is doubled, e.g. 7 becomes 14.
		dx = (dx * 100) / 50;
		dy = (dy * 100) / 50;
		
		effects[index][4] = effects[index][2] + dx;
		effects[index][5] = effects[index][3] + dy;
	}
	
	public void draw(Painter painter) {
		final int count = lastIndex + 1;
		
		for(int j = 0; j < count; ++j) {
			// Slots still waiting on a start delay are hidden unless flag 0x80 is set.
			if(effects[j][0] != 0 && ((effects[j][13] & 0xFFFF) == 0
					|| (effects[j][1] & 0x80) == 128)) {
				if((effects[j][1] & 1) == 0) {
					gameState.sprites[effects[j][9]].drawPart(painter, 
							effects[j][4], 
							effects[j][5], 
							effects[j][10],
							effects[j][8]);
				} else {
					// Texts draw with the font sprite from field 10 and the text from field 9, in
					// colour 0x00FFFFFF with anchor 1|2.
					gameState.pngLoader.drawText(painter, 
							gameState.sprites[effects[j][10]], 
							effects[j][4], 
							effects[j][5], 
							gameState.texts[effects[j][9]], 
							effects[j][8], 
							0x00FFFFFF, 
							1 | 2,
							0);
				}
			}
		}
	}
	
	/**
	 * Both totals grow by value, but only score is capped at 9999999; levelScore is not.
	 */
	public void addScore(int value) {
		gameState.score += value;
		gameState.levelScore += value;
		
		if(gameState.score > 9999999) {
			gameState.score = 9999999;
		}
	}
	
	/**
	 * Returns true only when the PROFILES store had to be recreated. Any exception is swallowed,
	 * so fields read before it keep their new values.
	 */
	public boolean loadProfile(String profile) {
		boolean creation = false;
		
		try {
			RecordStore rs = RecordStore.openRecordStore("PROFILES", true);

			if(rs.getNumRecords() != 1) {
				rs.closeRecordStore();
				RecordStore.deleteRecordStore("PROFILES");
				rs = RecordStore.openRecordStore("PROFILES", true);
				
				rs.addRecord(gameState.pngLoader.toBytes("DEFAULTUSER"), 0, 
						"DEFAULTUSER".length());
				
				profile = "DEFAULTUSER";
				
				creation = true;
			}
			
			// A null profile means reading the name stored in PROFILES record 1.
			if(profile == null) {
				profile = gameState.pngLoader.bytesToString(rs.getRecord(1));
			}
			
			rs.closeRecordStore();
			rs = RecordStore.openRecordStore(profile, true);
			
			int j = 1;
			
			// A profile store without exactly three records is rebuilt with three empty ones, and
			// saveProfile with reset true then writes the credentials.
			if(rs.getNumRecords() != 3) {
				rs.closeRecordStore();
				RecordStore.deleteRecordStore(profile);
				rs = RecordStore.openRecordStore(profile, true);
				
				for(int i = 1; i <= 3; ++i) {
					rs.addRecord(null, 0, 0);
				}
				
				rs.closeRecordStore();
				saveProfile(profile, true);
				
				ScoreSubmitter.getInstance().userName = profile;
				gameState.hasSave = false;
				return creation;
			}
			
			// Records 1 and 2 hold the base64-encoded user id and password.
			ScoreSubmitter.getInstance().userId = gameState.submitter.decodeBase64(gameState.pngLoader.bytesToString(rs.getRecord(j++)));	
			ScoreSubmitter.getInstance().password = gameState.submitter.decodeBase64(gameState.pngLoader.bytesToString(rs.getRecord(j++)));

			byte[] b = rs.getRecord(j++);
			int k = 0;
			
			// Eight 4-byte fields at offsets 0 to 28, then the arrays from offset 32, in exactly
			// the order saveProfile writes them.
			gameState.hasSave = gameState.pngLoader.readInt(b, k, 4) == 1;
			
			gameState.lives 	= gameState.pngLoader.readInt(b, k += 4, 4);
			gameState.difficulty 	= gameState.pngLoader.readInt(b, k += 4, 4);
			gameState.stage 	= gameState.pngLoader.readInt(b, k += 4, 4);
			gameState.score 	= gameState.pngLoader.readInt(b, k += 4, 4);
			gameState.stateLoaded = gameState.pngLoader.readInt(b, k += 4, 4) == 1;
			gameState.timer 	= gameState.pngLoader.readInt(b, k += 4, 4);
			gameState.timerMax	= gameState.pngLoader.readInt(b, k += 4, 4);

			k = deserializeFrom(gameState.choiceTables, b, k += 4);
			k = deserializeFrom(gameState.levelScores, b, k);
			k = deserializeFrom(gameState.maxStage, b, k);
			k = deserializeFrom(gameState.bestScores, b, k);
			k = deserializeFrom(gameState.scoreSaved, b, k);
			
			// A saved run is offered only below stage 25; otherwise the save flag is cleared.
			if(gameState.hasSave && gameState.stage < 25) {
				gameState.flags[0] = 1;
				gameState.retrying = true;
			} else {
				gameState.flags[0] = 0;
				gameState.hasSave = false;
				gameState.retrying = false;
			}
			
			rs.closeRecordStore();
		} catch(Exception e) {}
		
		return creation;
	}
	
	/**
	 * Reads the screen, then each enemy, obstacle and pickup, each returning the next offset. A
	 * missing record or any failure sets stateLoaded false.
	 */
	public void loadGameState(String profile) {
		try
		{
			int k = 1;
			
			RecordStore rs = RecordStore.openRecordStore("GAMESTATE_" + profile, true);
			
			if(rs.getNumRecords() != 1) {
				rs.closeRecordStore();
				gameState.stateLoaded = false;
				return;
			}
			
			byte[] b = rs.getRecord(k++);
			int l = 0;
			
			l = gameState.loadState(b, l);
			
			for(int i = 0; i < gameState.enemies.length; ++i) {
				l = gameState.enemies[i].loadState(b, l);
			}
	
			for(int i = 0; i < gameState.obstacles.length; ++i) {
				l = gameState.obstacles[i].loadState(b, l);
			}
			
			for(int i = 0; i < gameState.pickups.length; ++i) {
				l = gameState.pickups[i].loadState(b, l);
			}
			
			rs.closeRecordStore();
		} catch(Exception e) {
			gameState.stateLoaded = false;
		}
	}
	
	public void saveProfile(String profile, boolean reset) {
		try	{
			RecordStore rs = RecordStore.openRecordStore("PROFILES", true);
			byte[] bprofile;
			// The given name is kept only when it is non-empty and the submitter is busy or
			// sending; otherwise the default name and credentials are used.
			boolean userNameOk = profile != null 
					&& profile.length() != 0 
					&& (ScoreSubmitter.getInstance().busy
					|| ScoreSubmitter.getInstance().sending);

			if(!userNameOk) {
				profile = "DEFAULTUSER";
				
				ScoreSubmitter.getInstance().userId = "DEFAULTUSER";
				ScoreSubmitter.getInstance().password = "^PASSWORD^";
			}
			
			bprofile = gameState.pngLoader.toBytes(profile);
			
			if(rs.getNumRecords() != 1) {
				rs.closeRecordStore();
				RecordStore.deleteRecordStore("PROFILES");
				rs = RecordStore.openRecordStore("PROFILES", true);
				
				rs.addRecord(bprofile, 0, bprofile.length);
			} else {
				rs.setRecord(1, bprofile, 0, bprofile.length);
			}
			
			rs.closeRecordStore();
			rs = RecordStore.openRecordStore(profile, true);
			
			int recordsCount = 1;
			
			// setRecord on records 1 to 3 needs the three records loadProfile creates; if they are
			// missing, the exception is swallowed.
			bprofile = gameState.pngLoader.toBytes(gameState.submitter.encodeBase64(ScoreSubmitter.getInstance().userId));
			rs.setRecord(recordsCount++, bprofile, 0, bprofile.length);
			
			bprofile = gameState.pngLoader.toBytes(gameState.submitter.encodeBase64(ScoreSubmitter.getInstance().password));
			rs.setRecord(recordsCount++, bprofile, 0, bprofile.length);
	
			int cursor = 0;
			// Everything written below must fit in 10000 bytes.
			bprofile = new byte[10000];
			
			// With reset true, only the credentials are written and record 3 stays as it was.
			if(!reset) {
				// Writes 1 only when both extendedSave and hasSave are true.
				cursor = gameState.pngLoader.writeInt(bprofile, cursor, gameState.extendedSave ? gameState.hasSave ? 1 : 0 : 0, 4);
				cursor = gameState.pngLoader.writeInt(bprofile, cursor, gameState.lives, 4);
				cursor = gameState.pngLoader.writeInt(bprofile, cursor, gameState.difficulty, 4);
				cursor = gameState.pngLoader.writeInt(bprofile, cursor, gameState.stage, 4);
				cursor = gameState.pngLoader.writeInt(bprofile, cursor, gameState.score, 4);
				cursor = gameState.pngLoader.writeInt(bprofile, cursor, gameState.stateLoaded ? 1 : 0, 4);
				cursor = gameState.pngLoader.writeInt(bprofile, cursor, gameState.timer, 4);
				cursor = gameState.pngLoader.writeInt(bprofile, cursor, gameState.timerMax, 4);
			
				cursor = serializeTo(gameState.choiceTables, bprofile, cursor, false);
				// Without extendedSave, these arrays are written as zeros of the same length, so
				// the layout is unchanged.
				cursor = serializeTo(gameState.levelScores, bprofile, cursor, !gameState.extendedSave);
				cursor = serializeTo(gameState.maxStage, bprofile, cursor, false);
				cursor = serializeTo(gameState.bestScores, bprofile, cursor, false);
				cursor = serializeTo(gameState.scoreSaved, bprofile, cursor, !gameState.extendedSave);
				
				rs.setRecord(recordsCount++, bprofile, 0, cursor);
				
				// Reuses the buffer, which is safe only because record 3 has already been stored.
				if(gameState.stateLoaded && gameState.extendedSave) {
					try	{
						int k = 1;
						
						StringBuffer b = new StringBuffer();
						b.append("GAMESTATE_")
							.append(profile);
						
						String store = b.toString();
						
						RecordStore stateStore = RecordStore.openRecordStore(store, true);
						
						if(stateStore.getNumRecords() != 1) {
							stateStore.closeRecordStore();
							RecordStore.deleteRecordStore(store);
							stateStore = RecordStore.openRecordStore(store, true);
							
							for(int i = 1; i <= 1; ++i) {
								stateStore.addRecord(null, 0, 0);
							}
						}
						
						int l = gameState.saveState(bprofile, 0);
						
						for(int i = 0; i < gameState.enemies.length; ++i) {
							l = gameState.enemies[i].saveState(bprofile, l);
						}
						
						for(int i = 0; i < gameState.obstacles.length; ++i) {
							l = gameState.obstacles[i].saveState(bprofile, l);
						}
						
						for(int i = 0; i < gameState.pickups.length; ++i) {
							l = gameState.pickups[i].saveState(bprofile, l);
						}
						
						stateStore.setRecord(k++, bprofile, 0, l);
						stateStore.closeRecordStore();
					} catch(Exception e) {
						
					}
				}
			}
			
			rs.closeRecordStore();
		} catch(Exception e) {}
	}
	
	/**
	 * Writes a one, two or three dimensional int array row by row, 4 bytes per element, and
	 * returns the next offset. Other types write nothing. An int[2][3] at offset 32 returns 56,
	 * and with zero set the same length of zeros is written.
	 */
	public int serializeTo(Object obj, byte[] dest, int offset, boolean zero) {
		int index = 0;
		
		if(obj instanceof int[][][]) {
			int[][][] source = (int[][][])obj;
			
			for(int i = 0; i < source.length; ++i) {
				for(int j = 0; j < source[i].length; ++j) {
					for(int k = 0; k < source[i][j].length; ++k) {
						gameState.pngLoader.writeInt(dest, 
								offset + index, zero ? 0 : source[i][j][k], 4);
						
						index += 4;
					}
				}
			}
		} else if(obj instanceof int[][]) {
			int[][] source = (int[][])obj;
			
			for(int i = 0; i < source.length; ++i) {
				for(int j = 0; j < source[i].length; ++j) {
					gameState.pngLoader.writeInt(dest, offset + index, zero ? 0 : source[i][j], 4);
					
					index += 4;
				}
			}
		} else if(obj instanceof int[]) {
			int[] source = (int[])obj;
			
			for(int i = 0; i < source.length; ++i) {
				gameState.pngLoader.writeInt(dest, offset + index, zero ? 0 : source[i], 4);
				
				index += 4;
			}
		}
		
		return (offset + index);
	}
	
	/**
	 * Fills the existing arrays in place, so their shapes must match those used by serializeTo.
	 */
	public int deserializeFrom(Object obj, byte[] source, int offset) {
		int index = 0;
		
		if(obj instanceof int[][][]) {
			int[][][] dest = (int[][][])obj;
			
			for(int i = 0; i < dest.length; ++i) {
				for(int j = 0; j < dest[i].length; ++j) {
					for(int k = 0; k < dest[i][j].length; ++k) {
				
						dest[i][j][k] = gameState.pngLoader.readInt(source, offset + index, 4);
						
						index += 4;
					}
				}
			}
		} else if(obj instanceof int[][]) {
			int[][] dest = (int[][])obj;
			
			for(int i = 0; i < dest.length; ++i) {
				for(int j = 0; j < dest[i].length; ++j) {
					dest[i][j] = gameState.pngLoader.readInt(source, offset + index, 4);
					
					index += 4;
				}
			}
		} else if(obj instanceof int[]) {
			int[] dest = (int[])obj;
			
			for(int i = 0; i < dest.length; ++i) {
				dest[i] = gameState.pngLoader.readInt(source, offset + index, 4);
				
				index += 4;
			}
		}
		
		return (offset + index);
	}
}
