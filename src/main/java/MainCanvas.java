import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class MainCanvas extends GameCanvas implements Runnable {
	
	// Códigos de botones lógicos
	
	private static final int COMMAND_UP 		= 0;
	private static final int COMMAND_DOWN 		= 1;
	private static final int COMMAND_LEFT 		= 2;
	private static final int COMMAND_RIGHT 	= 3;
	private static final int COMMAND_FIRE 		= 4;
	private static final int COMMAND_PREV_ITEM	= 5;
	private static final int COMMAND_NEXT_ITEM	= 7;
	
	private static final int COMMAND_NONE 		= 20;

	// Códigos de modo del editor
	
	private static final int EDITOR_MODE_FLOOR 		= 0;
	private static final int EDITOR_MODE_OBJECT 		= 1;
	private static final int EDITOR_MODE_PALETE 		= 2;
	
	// Opciones del menú
	
	private static final int OPTION_LEVEL		= 1;
	private static final int OPTION_BONUS 		= 2;
	private static final int OPTION_WEAPON 	= 3;
	private static final int OPTION_GRID 		= 4;
	private static final int OPTION_HUD 		= 5;
	private static final int OPTION_OVERLAY 	= 6;
	private static final int OPTION_LABELS 	= 7;
	
	// Textos de estado de una opción
	
	private static final int TEXT_ON 	= 949;
	private static final int TEXT_OFF 	= 953;
	
    public static final String[] packNames = { "cocheF1", "decoracion", "pack","editor", "f" };
    public static final byte[] defaultStates = { 7, 0, 0, 0, 2 };

	public static final String[] imageNames = { "logolq", "portada", "logocom", "portada", "tec", "fondo" };
	
	private static Thread gameThread;
	
	public static int screenWidth;
	public static int screenHeight;
	
	private static long startTime = 0;
	private static long elapsedTime = 0;
	
	public static byte command = COMMAND_NONE;
	
	private static boolean[] enabled2;
	private static short []  cellData;
	
	private static byte phase = 0;
	
	public static byte currentSlot;
	public static byte selectedIndex;
	public static boolean needsRedraw;

	// tipo de datos de cada slot
	public static byte [] saveData;
	
	// variables de campo
	public static int cameraX;
	public static int cameraY;

	private static boolean autoCenter;

	// variables de terreno
	public static int mapWidth;
	public static int mapHeight;
	public static int level;
	public static int animationFrame;
	public static byte []cells;
	public static int scrollY;
	public static byte[] charTable;
	public static short []entityZ;
	public static byte []entityOffsetX;
	private static int layoutX;
	private static int animStep;
	private static int bottomH;
	private static int bottomDstY;
	private static int animFrame;
	private static int lastKey;
	private static int lastCameraX;
	private static int bonusTimer;
	private static int menuDepth;
	
	// variables de vista
	public static int cellX;	
	public static int cellY;	
	public static int lookupX;
	public static int lookupY2;
	public static int baseX;
	public static int baseY;
	private static int menuBaseX, menuBaseY;
	private static int menuOffsetX;
	private static int menuOffsetY;
	private static int highlightColumn;
	public static int drawParams[];
	
	// grafico del juego
	private static Graphics graphics2;
	private static int  subState;
	private static boolean needsRedraw2;

	public static Image backgroundImage;
	
	private static byte animState;
	
	public static int maxLevel;

	public static final String[] imageFileNames;
	public static final int[] colorPalette;
	
	private static byte activeSlot;

	// opciones
	public static boolean enemiesActive;
	public static boolean bonusActive;
	public static boolean gridOn;
	public static boolean drawHud;
	public static boolean drawOverlay;
	public static boolean labelsOn;
	
	private static byte cheatIndex; 						// index del códido cheat
	private static final byte[] cheatCode;
	
	public static final int[] colorRamp;
	private static int []cooldowns;
	private static int maxCooldown;
	
	private static byte[] counters; 
	
	private static int bandEnd;
	private static int[] bandOffsets;
	private static byte difficulty3;
	
	public static boolean firstRun;
	private static byte lastActionCode;
	
	// variables de edición
	private static byte []editedLevelData;
	private static byte cycleA;
	private static byte cursorCell;

	private static boolean gridVisible;
	private static int pointA;
	private static int pointB;
	private static int cursorScreenX;
	private static int cursorScreenY;
	private static byte activeItem;
	private static byte difficulty4;
	private static byte paletteSelection;
	private static boolean blinkActive;
	private static boolean dirty;
	private static byte modeA;
	
	// memoria temporal
	private static byte[] loadBuffer;

	public static final int[] cameraXTable;
	public static final short[] tileIds;
	
	private static byte scrollStart;
	private static byte scrollEnd;
	private static byte stateC;
	private static byte listLeftX;
	
	public static final int[] cameraYTable;
	
	private static void drawProgressBar(Graphics gg, int y) {
		int barX = scaleCoord(8, 0);
		int maxWidth = screenWidth - barX;
		int total = maxWidth - barX - 1;
		int size = total * ((cooldowns[0]<< 8)/ maxCooldown) >> 8;
		
		int segmentSize = total / 8;
		int segments = size/segmentSize + ((size%segmentSize) > 0 ? 1 : 0);
		if(segments > 8) segments = 8;
		for(int i = 0; i < segments ; ++i) {
			gg.setColor(0);
			gg.drawRect(barX, y, segmentSize, 7);
			gg.setColor(i <= 1 ? 0xff0000 : 0x00ff00);
			gg.fillRect(barX+1, y+1, segmentSize-1, 6);
			barX += segmentSize;
		}
	}

	
	private static final void matchCheatCode( int keys ) { 
		if(keys == COMMAND_NONE) return;
		
		if(cheatCode[cheatIndex] == keys)
		{
			cheatIndex++;
		
			if(cheatIndex == cheatCode.length)
			{
				changeState((byte) 12);
				return;
			}
		}
		else
		{
			cheatIndex = 0;
		}
	}
	
	private static final void toggleSelectedOption()
	{
		switch(command)
		{
		case COMMAND_FIRE:
		case 17:
			
			switch(subState)
			{
			case 0: changeState((byte) 4); break;
			case OPTION_LEVEL:	if(counters[0] < maxLevel) counters[0]++; break;
			case OPTION_BONUS: bonusActive = !bonusActive;	break;
			case OPTION_WEAPON:	enemiesActive = !enemiesActive;	break;
			case OPTION_GRID: gridOn = !gridOn; break;
			case OPTION_HUD: drawHud = !drawHud; break;
			case OPTION_OVERLAY: drawOverlay = !drawOverlay; break;
			case OPTION_LABELS: 
				labelsOn = !labelsOn;
				setShowCursor(labelsOn);	
			break;
			}
			
			needsRedraw2 = true; 
			
			return;
			
		case 18:
			changeState((byte) 4);
			break;
		}
	}

	private static final void drawOptionsMenu()
	{
		if(!needsRedraw2) return;
		
		int bw = maxWidth(colorRamp) + 20 + 5 + 
			textWidthFrom(TEXT_OFF);
		int bh = ((colorRamp.length+2)*10)+(colorRamp.length*5);
		
		int bx = (screenWidth - bw )>>1;
		int by = (screenHeight - bh )>>1;
		drawRoundedBox(bx,by,bw,bh);
		
		setFont( (byte)4 , (byte)0 );
		
		bx += 10;
		by += 10;
		
		int markerX = bx + maxWidth(colorRamp)+5;
		
		int marker = 0;
		for(int i = 0 ; i < colorRamp.length ; ++i)
		{
			switch(i)
			{
			
			case OPTION_BONUS:
					marker = bonusActive ? TEXT_ON : TEXT_OFF;
					break;
			case OPTION_WEAPON:
					marker = enemiesActive ? TEXT_ON : TEXT_OFF;
					break;
			case OPTION_GRID:
					marker = gridOn ? TEXT_ON : TEXT_OFF;
					break;
			case OPTION_HUD:
					marker = drawHud ? TEXT_ON : TEXT_OFF;
					break;
			case OPTION_OVERLAY:
					marker = drawOverlay ? TEXT_ON : TEXT_OFF;
					break;
			case OPTION_LABELS:
					marker = labelsOn ? TEXT_ON : TEXT_OFF;
					break;
				
			default: marker = -1;
			}

			if(i != subState) {
				drawCurrentText(bx, by+15*i, colorRamp[i]);
				
				if(marker != -1)
				{
					drawCurrentText(markerX, by+15*i, marker);
				}
			}
		}
		
		// la opción seleccionada se dibuja con otro estilo
		setFont( (byte)4 , (byte)2 );
		
		drawCurrentText(bx, by+15*subState, colorRamp[subState]);
		
		switch(subState)
		{
		case OPTION_BONUS:
				marker = bonusActive ? TEXT_ON : TEXT_OFF;
				break;
		case OPTION_WEAPON:
				marker = enemiesActive ? TEXT_ON : TEXT_OFF;
				break;
		case OPTION_GRID:
				marker = gridOn ? TEXT_ON : TEXT_OFF;
				break;
		case OPTION_HUD:
				marker = drawHud ? TEXT_ON : TEXT_OFF;
				break;
		case OPTION_OVERLAY:
				marker = drawOverlay ? TEXT_ON : TEXT_OFF;
				break;
		case OPTION_LABELS:
				marker = labelsOn ? TEXT_ON : TEXT_OFF;
				break;
			
		default: marker = -1;
		}
		
		if(marker != -1)
		{
			drawCurrentText(markerX, by+15*subState, marker);
		}

		needsRedraw2 = false;
	}
	

	private static final void startEditorSession(boolean editorShown)
	{
		loadSprite((byte)2);
		loadSprite((byte)1);
		loadSprite((byte)3);
		
		if(editorShown)
		{
			setScreenMode((byte)0,(byte)-1);
			return;
		}
		
		resetObjectFlags();
		
		setTranslation(0,20);
		setViewSize(screenWidth,screenHeight-20);
		createBuffer();
		loadBuffer = new byte[1024];
		
		
		paletteSelection = 0;
		loadSlot(activeSlot);
		
		setScreenMode((byte)0,(byte)-1);
		
		modeA = 0;
		scrollStart = 0;
		scrollEnd = 12;
		stateC = (byte) (((screenWidth / 19)));
		listLeftX =  (byte) ((screenWidth -  (stateC * 19 - 3) )>>1);
		activeItem = 0;
		difficulty4 = 0;
		blinkActive = false;

		dirty = false;
		
		gridVisible = true;
		setSavedPos(new int[] { 0x34,0xca, 0x6c });
		setShowCursor(gridVisible);
	
		pointA = mapWidth>>1;							   	// casilla
		pointB = mapHeight>>1;								// central
		
		setPixelFromCell(pointA,pointB,0);
		cellToIso( lookupX+8,lookupY2+8 );
		cursorScreenX = baseX;
		cursorScreenY = baseY;
		setDrawPosition(cursorScreenX,cursorScreenY);
		
		editedLevelData = new byte[10];
		
		
	}
	
	private static final void exitEditorSession()
	{
		unloadSection(2);
		unloadSection(1);
		unloadSection(3);
		
		releaseBuffer();
		setTranslation(0,0);

		difficulty3 = 4;
		loadBuffer = null;
		
		System.gc();
	}

	
	private static final void updateCurrentScreen()
	{
		if(difficulty3 == 1) {
			moveMenuCursor(cameraYTable);
			handleSubState();
			return;
		}
		if(difficulty3 == 2) {
			handleKeys();
			return;
		}
		
		if(difficulty3 == 3) {
			handleKeyInput();
			return;
		}
		
		int state = getKeyState((int) command);	
		
		switch(command)
		{
		
			case COMMAND_UP: 
			case COMMAND_DOWN: 
			case COMMAND_LEFT: 
			case COMMAND_RIGHT:	moveCursor(command); break;	// Clic en flecha
		
			case COMMAND_FIRE:
				if(modeA == EDITOR_MODE_PALETE) return;					
				if(state > 1) return;	// para evitar disparar continuamente									

				if(activeItem == 0x0c || activeItem == 0x14)
				{
					resolveTile(pointA,pointB,true);
				}else applyPieceMove();
			break;

			case COMMAND_PREV_ITEM:
			case COMMAND_NEXT_ITEM:										
				if(state > 1) return;			// evitar moverse demasiado rápido	
				changeSelectedItem(command);
			break;
			
			case 11: 
			case 13:
				if(state > 1) return;
				if(modeA == EDITOR_MODE_PALETE) return;				
				changeSubOption(command);
			break;
			
			case 15:
				modeA++;
				if(modeA > EDITOR_MODE_PALETE) modeA = EDITOR_MODE_FLOOR;
				
				if(modeA == EDITOR_MODE_FLOOR)
				{
					scrollStart = 0;
					scrollEnd = 12;
					activeItem = 0;
				}else if(modeA == EDITOR_MODE_OBJECT) {
						scrollStart = 13;
						scrollEnd = 20;
						activeItem = 0x0d;
				} else {
					scrollStart = 0;
					scrollEnd = (byte) (imageFileNames.length -1);
				}
				
				difficulty4 = 0;
			break;
				
			case 16:
				gridVisible = !gridVisible;
				setShowCursor(gridVisible);
				requestRedraw();
			break;
			
			case 17:
			case 18:
				setScreenMode((byte)1,(byte)-1);
			break;
		
		}
		
		if(blinkActive) {
			
			animState--;
			
			if(animState < 0)
			{
				blinkActive = false;
			}
			
		}
		
	}
	
	private static final void paintCurrentScreen()
	{
		switch(difficulty3)
		{
		case 1:
		{
			if(needsRedraw2) drawPanel();
			drawMenuItems(cameraYTable);
		}
		break;
		
		case 2:
			{
				drawMenu();
			}
		break;
		
		case 3:
			{
			drawPanel();
			drawDialog();
			}
		break;
		
		default:
			{
				drawPanel();
				
			}
		}
		
	}
	
	private static final void drawPanel()
	{
		int y = 20+1;
		
		setDrawPosition(cursorScreenX, cursorScreenY);
		drawField(graphics2);
		drawEditorCursor();
		
		selectCell((byte)3, (byte)0);
		drawParams[0] = 4;
		drawParams[1] = 0;
		drawParams[2] = 0;
		drawSprite(cursorScreenX + cameraX, cursorScreenY + cameraY + 20, drawParams);
		
		byte selected = modeA == EDITOR_MODE_PALETE ? paletteSelection : activeItem;
		int activeIndex = selected;
		if(modeA == EDITOR_MODE_PALETE) activeIndex += 21;
		
		setFont( (byte)4 , (byte)0 );
		
		int textWidth = textWidthFrom(cameraXTable[activeIndex]);
		drawCurrentText((screenWidth-textWidth)>>1, y, cameraXTable[activeIndex]);

		graphics2.setColor(0x808080);
		graphics2.fillRect(0, 0, screenWidth, 20);
		
		int count =  (scrollEnd - scrollStart)+1;
		final int spaceLeft = stateC - count;
		
		int dx = listLeftX;
		
		if(spaceLeft < 0) {
			count = stateC;
		}else {
			dx += (spaceLeft * 9);  
		}
		
		int startOffset = selected - (count >> 1);
		
		if(startOffset < scrollStart) startOffset = scrollStart;
		
		if((startOffset + count) > scrollEnd)
		{
			startOffset = (scrollEnd - count ) + 1;
		}
		
		
		for(int i = 0 ; i < count ; ++i)
		{
			if(modeA == EDITOR_MODE_PALETE) {
				graphics2.setColor(colorPalette[i]);
				graphics2.fillRect(dx, 2, 16, 16);
			}else {
				drawParams[0] = tileIds[i+startOffset];
				drawParams[1] = 0;
				drawParams[2] = 0;
				drawSprite(dx, 2, drawParams);
			}

			dx += 19;
			
		}

		// esquinas del marco del elemento seleccionado
		graphics2.setColor(0, 0,255);
		int cx = listLeftX + ((spaceLeft > 0 ? spaceLeft * 9 : 0) + 19*(selected - startOffset))-1;
		
		for(int i = 0 ; i < 2 ; ++i)
		{
			graphics2.drawLine(cx-i, 1-i, cx+5, 1-i);
			graphics2.drawLine(cx-i, 1-i, cx-i, 6);
			
			graphics2.drawLine(cx-i, 18+i, cx+5, 18+i);
			graphics2.drawLine(cx-i, 18+i, cx-i, 13);
			
			graphics2.drawLine((cx+16)+1+i, 1-i, (cx+16)+1-5, 1-i);
			graphics2.drawLine((cx+16)+1+i, 1-i, (cx+16)+1+i, 6);
			
			graphics2.drawLine((cx+16)+1+i, 18+i, (cx+16)+1+i-5-i, 18+i);
			graphics2.drawLine((cx+16)+1+i, 18+i, (cx+16)+1+i, 13);
		}
		
		if(!firstRun) return;
		
		final int fw = getTileColumn(29, 0);
		final int[] bsize = { getTileColumn(34, 0), getTileRow(34, 0) };
		final int mh = getTileRow(26, 0);
		final int opw = getTileColumn(36, 0);
		final int opw2 = getTileColumn(33, 0);
		
		// si el texto no cabe entre los iconos se baja una línea
		if(textWidth > (screenWidth - fw*2 - opw*2 - 8 - 8))
		{
			y += 10;
		}
		
		final int values[] = 
		{
				29, 37, 29, 36, 
				34, 35, 34, 33, 
				26, 31, 0,  
		};
		
		final int coords[] = 
		{
			4, 6+fw, screenWidth-4, screenWidth-4-2-fw-opw,
			
			4+bsize[0], 6+bsize[0], screenWidth-4-bsize[0], screenWidth-4-2-bsize[0]-opw2,
			
			4, (screenWidth - getTileColumn(31,0) - getTileColumn(0,0) - 2)>>1,
			((screenWidth - getTileColumn(31,0) - getTileColumn(0,0) - 2)>>1) + getTileColumn(31,0) + 2,
		};
		
		final int translate[] = 
		{
				y+2, y+2, y+2, y+2,
				screenHeight-mh-bsize[1]-4, screenHeight-mh-bsize[1]-4, screenHeight-mh-bsize[1]-4, screenHeight-mh-bsize[1]-4,
				screenHeight-mh-2, screenHeight-mh-bsize[1]-4, screenHeight-mh-bsize[1]-4+(getTileRow(31, 0)>>2)
		};
		
		final int flags_t[] = 
		{
				0, 0, 8192, 0,
				8192, 0, 0, 0,
				0,0, 0
			
		};

		for(int i = 0 ; i < values.length; ++i)
		{
			if(modeA == EDITOR_MODE_PALETE && i >= 4 && i <= 7) continue;
			drawParams[0] = values[i];
			drawParams[2] = flags_t[i];
			drawSprite(coords[i], translate[i], drawParams);
		}
		
	}
	
	private static final void setScreenMode(byte screen,byte old)
	{
		switch(difficulty3)
		{
			case 1: unloadImage(2,4); break;
			case 2: backgroundImage = null; System.gc(); break;
		}
		
		switch( screen )
		{
			case 0: firstRun = true; setInputEnabled(true); break;
			case 1: 
				firstRun = false; 
				subState = 0; 
				needsRedraw2 = true;
				setInputEnabled(false); 
				break;
			case 2: loadScreen(0x5); subState = 2; needsRedraw2 = true; break;
			case 3: 
				firstRun = false; setInputEnabled(false); lastActionCode = old;
				
				if(old == 8)
				{
					
					int offset = (activeSlot * 0x13);
					
					if(saveData[offset] == 0)				
					{
						for(int i= 0 ; i < 10 ; ++i)
						{
							editedLevelData[i] = (byte) 0xff;
						}
						cursorCell = 0;
						cycleA = 0x18;
						break;
					}
					offset++; offset += 8;
					byte last = (byte) 0xff;
					for(byte i= 0; i< 10 ; ++i)
					{
						editedLevelData[i] = saveData[offset+i];
						if(editedLevelData[i] == (byte) 0xff && last == (byte) 0xff) last = (byte) (i-1);
					}
	
					cycleA = editedLevelData[last];
					cursorCell = last; 
				} break;
		}
		difficulty3 = screen;
	}

	
	private static final void moveCursor(byte direction)
	{
		int s = 0;
		int px = cursorScreenX;
		int py = cursorScreenY;
		
		int pixels = (s = getKeyState( (int) direction )) < 10 ? s : 10;
		
		switch(direction)
		{
			case COMMAND_UP: py -= pixels; break; 
			case COMMAND_DOWN: py += pixels;  break; 
			case COMMAND_LEFT: px -= pixels;  break; 
			case COMMAND_RIGHT: px += pixels;  break; 
			default: return;
		}
		
		if(blinkActive) { blinkActive = false; }
		
		isoToCell( px,py );
		if( cellX < 0 || cellX >= mapWidth || cellY < 0 || cellY >= mapHeight ) return;
		
		pointA = cellX;
		pointB = cellY;	
		cursorScreenX = px;
		cursorScreenY = py;
		
		clampCursor();
	}
	
	private static final void changeSelectedItem( byte direction )
	{
		byte index = modeA == EDITOR_MODE_PALETE ? paletteSelection : activeItem;
		
		switch(direction)
		{
			case COMMAND_PREV_ITEM: if(--index < scrollStart) index = scrollEnd; break;
			case COMMAND_NEXT_ITEM: if(++index > scrollEnd) index = scrollStart; break;
		}
		
		if(modeA == EDITOR_MODE_PALETE) {
			paletteSelection = index;
			loadImage((short) paletteSelection);
			requestRedraw();
			
			dirty = true;
			
			return;
		}
		
		activeItem = index;
		
		if((activeItem != 0 && activeItem != 3 && activeItem != 4 && activeItem != 5 && activeItem != 6) && difficulty4 > 1) {
			difficulty4 -= 2;
		}
		
		isoToCell( cursorScreenX, cursorScreenY );
		pointA = cellX;
		pointB = cellY;
		
		if( modeA == EDITOR_MODE_FLOOR ) clampCursor();
		else difficulty4 = 0;
		
		if(activeItem == 0x0c || activeItem == 0x14) { blinkActive = false; }
	}
	
	private static final void changeSubOption(byte direction)
	{
		blinkActive = false;
		if(activeItem == 0x0b || activeItem == 0x0c || activeItem == 0x14) return;
		
		int suboptions = 0;
		byte limit=0;
		
		if(modeA == EDITOR_MODE_FLOOR)
		{
			if(activeItem != 0 && activeItem != 3 && activeItem != 5 && activeItem != 6 && activeItem != 4 && activeItem != 9)	limit = 1;
			else limit = 3;
		} else {
			
			byte x = remapBlockIdOut(activeItem);
			
			final int findIndex = tileIndexFor(x, difficulty4);
			
			
			byte result = findBand(findIndex);

			if(result < (bandOffsets.length-1))
			{
				limit = (byte) ((bandOffsets[result+1] - bandOffsets[result]) -1);
			}
			else
			{
				limit = (byte) (bandEnd - bandOffsets[result]);
			}
		}
		
		switch(direction)
		{
			case 11: if(--difficulty4 < 0) difficulty4 = limit; break;
			case 13: if(++difficulty4 > limit) difficulty4 = 0; break;
		}
		if(modeA == EDITOR_MODE_FLOOR) clampCursor();
	}
		
	private static final void clampCursor()
	{
		int limitX1=0, limitY1=0, limitX2=mapWidth-1, limitY2=mapHeight-1;
		
		if( activeItem == 0 )
		{
			limitX1 = 1; limitY1 = 1;
			if( difficulty4 == 0 || difficulty4 == 2 )
			{
				limitX2 -= 2;
			}else{
				limitY2 -= 2;
			}
		}else if(activeItem >= 5 && activeItem <= 6)
		{
			limitX1 = 1;
			limitY1 = 1;
		}else if( activeItem >= 1 && activeItem <= 2 )
		{
			if( (difficulty4 & 0x01) == 0 )
			{
				limitX1 = 1;
			}else{
				limitY1 = 1;
			}
		}else return;
		
		if( pointA < limitX1 ) pointA = limitX1;
		if( pointB < limitY1 ) pointB = limitY1;

		if( activeItem == 0 )
		{
			if( pointA > limitX2 ) pointA = limitX2;
			if( pointB > limitY2 ) pointB = limitY2;
		}
	}
	
	
}
