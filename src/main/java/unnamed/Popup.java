/*
 * Draws framed popups in six modes, chosen by mode and rendered by paint: a wrapped text message,
 * an oil resource counter, an item tile, a unit stat sheet, a text list and a two-row card picker.
 * The set methods only fill in geometry and content. The show methods also make this popup the
 * canvas overlay and block the calling thread in a Thread.yield loop that polls canvas.action,
 * then put back the previous overlay. The list and card pickers return the cursor index, or -1
 * when action 7 arrives, and moveCursor changes that index while the loop runs. In the pickers,
 * blink flips every 200 ms so the cursor image shifts sideways.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Popup {
    // 0 message, 1 resource, 2 item, 3 unit info, 4 list, 5 card picker
    private int mode = 0;
    /**
     * Row index in list mode or card index in picker mode, and -1 after a cancelled pick.
     */
    private int cursor;
    
    /**
     * Bounds of the inner area; drawFrame paints the border outside these bounds, one wall
     * thickness out.
     */
    private int left, top, width, height;
    
    /**
     * icon and value feed the resource mode; itemIcon feeds the item mode, where -1 draws a plain
     * filled square instead of an image.
     */
    private int icon, value, itemIcon;
    
    private String[] lines;
    
    private Sprite card;
    private Sprite[] cards;
    /**
     * Both are painted underneath the picker in mode 5, and backdrop is refreshed with the
     * selected card's stats on each cursor move.
     */
    private Popup overlay;
    private Popup backdrop;

    /**
     * When false, paint draws nothing in any mode.
     */
    public boolean visible = true;
    
    private GameScreen canvas;
    
    /**
     * Alternates between 1 and -1, so the cursor image is drawn at x offset 3 or 1.
     */
    private int blink = 1;
    
    /**
     * Returns the chosen row, or -1 if cancelled; the previous overlay is saved first so it can be
     * restored once the loop ends.
     */
    public final int showList(Thread thread, String[] lines, GameScreen canvas, int x, int y, int anchor) {
        this.canvas = canvas;
	Popup previous = canvas.getOverlay();
        int listWidth = 0;
        for (int i = 0; i < lines.length; ++i) {
            if (listWidth < BitmapFont.getStringWidth(lines[i], 101)) {
                listWidth = BitmapFont.getStringWidth(lines[i], 101);
            }
        }
        // The extra 20 px leaves room for the 10 px text indent where the cursor image sits. For
        // example, a widest line of 80 px gives a width of 100.
        listWidth += 20;
        this.cursor = 0;
        this.mode = 4;
        this.lines = lines;
        // Anchor 1 treats x as the left edge; any other value treats x as the right edge, so x =
        // 200 with width 100 gives left = 100.
        if (anchor == 1) {
            this.left = x;
        } else {
            this.left = x - listWidth;
        }
        this.top = y;
        this.width = listWidth;
        // One font line per entry plus 5 px of padding.
        this.height = BitmapFont.getMetric(101) * this.lines.length + 5;
        canvas.setOverlay(this);
        GameThread.repaintCanvas();
        // The action is cleared before polling, so only input that arrives after the popup appears
        // ends the loop.
        canvas.clearAction();        
        long lastTime = System.currentTimeMillis();
        
        while (true) {
            // Action 4 keeps the current cursor as the result, and action 7 replaces it with -1;
            // no other value ends the loop.
            if (canvas.action == 4) {
                break;
            }
            // The blink flip and the repaint share the 200 ms timer, so the cursor shifts at most
            // five times a second.
            if ((System.currentTimeMillis()-lastTime) > 200) {
                lastTime = System.currentTimeMillis();
                blink = -blink;
                GameThread.repaintCanvas();
            }            
            
            if (canvas.action == 7) {
                this.cursor = -1;
                break;
            }
            Thread.yield();
        }
        canvas.setOverlay(previous);
        canvas.clearAction();
        return this.cursor;
    }
    
    /**
     * Same blocking pattern as showList, but with a fixed 150x60 frame and cards laid out two per
     * column; overlay and backdrop must be non-null because paint and moveCursor use them in this
     * mode.
     */
    public final int showCards(Thread game, Sprite[] cards, GameScreen canvas, Popup overlay, Popup backdrop, int x, int y) {
        Popup previous = canvas.getOverlay();
        this.canvas = canvas;
        this.cursor = 0;
        this.cards = cards;
        this.overlay = overlay;
        this.backdrop = backdrop;
        this.mode = 5;
        this.left = x;
        this.top = y;
        this.width = 150;
        this.height = 60;
        canvas.setOverlay(this);        
        canvas.clearAction();
        
        long lastTime = System.currentTimeMillis();        
        
        while (true) {
            if (canvas.action == 4) {
                break;
            }
            if ((System.currentTimeMillis()-lastTime) > 200) {
                lastTime = System.currentTimeMillis();
                blink = -blink;
                GameThread.repaintCanvas();
            }            
            
            if (canvas.action == 7) {
                this.cursor = -1;
                break;
            }
            Thread.yield();
        }

        canvas.setOverlay(previous);
        canvas.clearAction();
        return this.cursor;
    }
    
    /**
     * Only prepares content and bounds; nothing is shown or repainted here.
     */
    public final void setMessage(String string, int x, int y, int width) {
        this.mode = 0;
        this.lines = BitmapFont.wrapTextUnlimited(string, width, 101);
        this.left = x;
        this.top = y;
        this.width = width;
        this.height = BitmapFont.getMetric(101) * this.lines.length + 5;
    }
    
    public final void showMessage(String message, int left, int top, int width, Thread thread, GameScreen canvas) {
        Popup overlay = canvas.getOverlay();
	setMessage(message, left, top, width);
        this.canvas = canvas;
        canvas.setOverlay(this);
        GameThread.repaintCanvas();
        canvas.clearAction();
        
        // Any action other than -1 dismisses the message.
        while (canvas.action == -1) {
            Thread.yield();
	}            

	canvas.clearAction();
        canvas.setOverlay(overlay);
    }
    
    /**
     * The popup is 25 px tall and is moved up by its height, so its bottom edge sits on the given
     * y: top = 100 gives 75. A card doubles the width to 50 so the card fits beside the icon.
     */
    public final void setItem(int left, int top, int icon, Sprite card, int anchor) {
        this.mode = 2;
        this.height = 25;
        this.top = top - this.height;        
        if (card != null) {
            this.width = 50;
        } else {
            this.width = 25;
	}            
        if (anchor == 1) {
            this.left = left;
        } else {
            this.left = left - this.width;
        }
        this.card = card;
        this.itemIcon = icon;
    }
    
    /**
     * Fixed 60x15 box; the anchor is handled the same way as in showList.
     */
    public final void setResource(int left, int top, int icon, int resource, int anchor) {
        this.mode = 1;
        this.height = 15;
        this.top = top;
        this.width = 60;
        if (anchor == 1) {
            this.left = left;
        } else {
            this.left = left - this.width;
        }
        this.icon = icon;
        this.value = resource;
    }
    
    
    /**
     * Keeps the current position; moveCursor calls this on the backdrop to refresh the stat sheet
     * shown behind the card picker.
     */
    public final void showUnit(Sprite card) {
        setUnitInfo(left, top, card);
    }
    /**
     * card must be non-null. Building cards get the shorter four-line list.
     */
    public final void setUnitInfo(int x, int y, Sprite card) {

        this.mode = 3;
        this.left = x;
        this.top = y;
        this.width = 130;
        this.height = 80;
        this.card = card;
        // Both variants are always built; the name lookups add 15 to stats 10 and 11, so a stat of
        // 1 reads unit name 16.
        String[] info = {"АТАКА: " + this.card.getStat(0)  + "-" +this.card.getStat(1),
                         "ПРОЧНОСТЬ: " + card.strength + "/" + this.card.getStat(2), 
                         "ЛАНДШАФТЫ:", 
                         "  любимый: " + ResourceManager.getInstance().getTerrainName(this.card.getStat(3)),
                         "нелюбимый: " + ResourceManager.getInstance().getTerrainName(this.card.getStat(9)),
                         "Уязвим от: " + ResourceManager.getInstance().getUnitName(this.card.getStat(10)+16-1),
                         "Истребляет: " + ResourceManager.getInstance().getUnitName(this.card.getStat(11)+16-1)};
        String[] info2 = {"АТАКА: " + this.card.getStat(0)  + "-" +this.card.getStat(1),
                         "ПРОЧНОСТЬ: " + card.strength + "/" + this.card.getStat(2), 
                         "ПРИБЫЛЬ: " + this.card.getStat(12),                          
                         "Уязвим от: " + ResourceManager.getInstance().getUnitName(this.card.getStat(10)+16-1),
                         };
        

        if (card.isBuilding()) {
            lines = info2;
        } else {
            lines = info;            
        }            

    }       
    
    /**
     * Unlike the pickers there is no blink timer; only action 4 closes it, and the repaint after
     * restoring the overlay removes the sheet from the screen.
     */
    public final void showUnitInfo(int x, int y, Sprite card, Thread game, GameScreen canvas) {
        Popup overlay = canvas.getOverlay();
    	this.setUnitInfo(x, y, card);        
        this.canvas = canvas;
        canvas.setOverlay(this);
        GameThread.repaintCanvas();
        
        while (true) {
            if (canvas.action == 4) {
                break;
            }
            Thread.yield();
        }
        canvas.setOverlay(overlay);
        GameThread.repaintCanvas();
        this.canvas.clearAction();
    }
    
    /**
     * Every mode except 5 draws its frame first, then draws its content on top of the filled
     * background.
     */
    public final void paint(Graphics g) {
        
        if (!visible) return;
        
        switch (mode) {
            case 0: {
            	this.drawFrame(g);
            	BitmapFont.drawLines(g, lines, left, top, width, Graphics.TOP | Graphics.LEFT, 101);
            	break;
            }
            case 1: {
            	this.drawFrame(g);
                BitmapFont.drawText(g, "Нефть: " + value, this.left, this.top + 4, Graphics.TOP | Graphics.LEFT);
            	// The icon image is drawn centred on the popup's top-left corner, not inside the
            	// box.
            	g.drawImage(ResourceManager.getInstance().getResImage(42, this.icon), this.left , this.top, Graphics.HCENTER | Graphics.VCENTER);
            	break;
            }
    		case 2: {
    			this.drawFrame(g);
                if (this.itemIcon == -1) {
                    g.fillRect(this.left, this.top, 22, 22);                    
                } else {
                    g.drawImage(ResourceManager.getInstance().getResImage(this.itemIcon, 0), this.left, this.top, Graphics.TOP | Graphics.LEFT);
	        }

                if (this.card != null) {
                    this.card.drawAt(g, this.left + this.width, this.top, Graphics.TOP | Graphics.RIGHT);
	        }
	        break;
            }
            case 3: {
            	this.drawFrame(g);
                // Layout: title at top+1, portrait at (left+3, top+9), stat lines at left+35 every
                // 10 px from top+12, so seven lines end at top+72, inside the 80 px height.
                g.drawImage(ResourceManager.getInstance().getResImage(card.type, 0), left + 3, top + 9, Graphics.TOP | Graphics.LEFT);
                BitmapFont.drawText(g, ResourceManager.getInstance().getUnitName(card.type) + " Цена: " + card.getStat(5), left + 1, top + 1, Graphics.TOP | Graphics.LEFT);                
                for (int l = 0; l < lines.length; ++l) {
                    BitmapFont.drawText(g, lines[l], left + 35, top + 12 + l * 10, Graphics.TOP | Graphics.LEFT);
                }
		break;
            }
            case 4: {
                this.drawFrame(g);
                for (int l = 0; l < this.lines.length; ++l) {
                    BitmapFont.drawText(g, this.lines[l], this.left + 10, this.top + l * 10, Graphics.TOP | Graphics.LEFT);
                }
                // The cursor image sits on row cursor*10; blink moves it between left+3 and
                // left+1.
                g.drawImage(ResourceManager.getInstance().getResImage(42, 0), left + blink + 2 , top + this.cursor * 10, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 5: {
                // The backdrop and overlay are painted before the frame, so the picker covers them
                // where they overlap.
                this.backdrop.paint(g);
                this.overlay.paint(g);
                this.drawFrame(g);                
                for (int l = 0; l < this.cards.length; ++l) {                      
                     // Even indexes go to the top row and odd ones to the bottom, and each pair
                     // fills one 28 px column: card 3 lands at (left+33, top+30).
                     int yy = l % 2 == 0 ? 0 : 25;
                     g.drawImage(ResourceManager.getInstance().getResImage(this.cards[l].type, 0), left + 5 + l/2 * 28, top + 5 + yy, Graphics.TOP | Graphics.LEFT);                     
                }
                {      
                    int yy = cursor % 2 == 0 ? 0 : 25;
                    g.drawImage(ResourceManager.getInstance().getResImage(42, 0), left + blink + 2 + cursor/2*28, top + yy + 5, Graphics.TOP | Graphics.LEFT);
		}
		break;
            }
        }
        
    }
    
    
    /**
     * Border images are tiled along each edge, with clipping trimming the last partial tile, and
     * the inner area is then filled. The caller's clip is saved first because the trimming changes
     * it.
     */
    private void drawFrame(Graphics g) {

        int ox = g.getClipX();
        int oy = g.getClipY();
        int oh = g.getClipHeight();
        int ow = g.getClipWidth();
        
        // The thickness of the border comes from the height of image 56, and the tile step from
        // its width.
        int wall = ResourceManager.getInstance().getResImage(56, 0).getHeight();
        int tile = ResourceManager.getInstance().getResImage(56, 0).getWidth();
        
        int hc, wc;
        
        // The side columns span height + 2*wall so that they also cover the corners. With height
        // 60, wall 5 and tile 16, four whole tiles cover 64 of the 70 px.
        for (hc = 0; hc < (height + 2 * wall) / tile; hc++) {
            g.drawImage(ResourceManager.getInstance().getResImage(55, 0), left - wall, top - wall + hc * tile, Graphics.TOP | Graphics.LEFT);
            g.drawImage(ResourceManager.getInstance().getResImage(53, 0), left + width, top - wall + hc * tile, Graphics.TOP | Graphics.LEFT);
        }

        for (wc = 0; wc < width / tile; wc++) {
            g.drawImage(ResourceManager.getInstance().getResImage(54, 0), left + wc * tile, top - wall, Graphics.TOP | Graphics.LEFT);
            g.drawImage(ResourceManager.getInstance().getResImage(56, 0), left + wc * tile, top + height, Graphics.TOP | Graphics.LEFT);
        }

        // In that example 6 px remain, so one more tile is drawn on each side, clipped to a 6 px
        // strip.
        if (hc * tile != height + 2 * wall) {
            g.setClip(left - wall, top - wall + hc * tile, wall, height + 2 * wall - hc * tile);
            g.drawImage(ResourceManager.getInstance().getResImage(55, 0), left - wall, top - wall + hc * tile, Graphics.TOP | Graphics.LEFT);
            g.setClip(left + width, top - wall + hc * tile, wall, height + 2 * wall - hc * tile);
            g.drawImage(ResourceManager.getInstance().getResImage(53, 0), left + width, top - wall + hc * tile, Graphics.TOP | Graphics.LEFT);
        }

        if (wc * tile != width) {
            g.setClip(left + wc * tile, top - wall, width - wc * tile, wall);
            g.drawImage(ResourceManager.getInstance().getResImage(54, 0), left + wc * tile, top - wall, Graphics.TOP | Graphics.LEFT);
            g.setClip(left + wc * tile, top + height, width - wc * tile, wall);
            g.drawImage(ResourceManager.getInstance().getResImage(56, 0), left + wc * tile, top + height, Graphics.TOP | Graphics.LEFT);
        }

        // The clip is restored before the fill; otherwise the fill would be limited to the last
        // trimmed strip.
        g.setClip(ox, oy, ow, oh);
        g.setColor(0x885c32);
        g.fillRect(left, top, width, height);
    }    

    
    /**
     * Directions 1 and 3 step back or forward by one and wrap around. In list mode, 3 rows with
     * the cursor at 0 and direction 1 gives (3+0-1)%3 = 2.
     */
    public final void moveCursor(int direct) {
        if (mode == 4) {
            switch (direct) {
                case 1: {
                    this.cursor = (this.lines.length + this.cursor - 1) % this.lines.length;
                    canvas.repaint();
                    return;
                }                
		case 3: {
                    this.cursor = ((this.cursor + 1) % this.lines.length);
                    canvas.repaint();
                    return;
                }                
            }
		} else {
            if (mode == 5) {
                switch (direct) {
                    case 0: {
                        // A step of two moves one column in the two-row grid, and it wraps modulo
                        // the card count: with 5 cards, 4 + 2 gives 1.
                        this.cursor = ((this.cursor+2) % this.cards.length);
                        break;
                    }  
                    case 2: {
                        this.cursor = (this.cards.length + this.cursor - 2) % this.cards.length;
                        break;
                    }
                    case 1: {
                        this.cursor = (this.cards.length + this.cursor - 1) % this.cards.length;
                        canvas.repaint();
			break;
                    }
                    case 3: {
                        this.cursor = (this.cursor + 1) % this.cards.length;
                        canvas.repaint();
                        break;
                    }
                    // Any other direction leaves the cursor alone and skips the backdrop refresh.
                    default: {     
                       return;
                    }
		    }						
		    // Every handled direction in picker mode shows the newly selected card's stats in the
		    // backdrop popup.
		    this.backdrop.showUnit(this.cards[this.cursor]);
            }
	}
}
}
