/*
 * Runs the splash, the menus and the help pages on a fixed 176×208 layout, and starts levels. The
 * constructor shows the splash and starts a thread that opens the main menu once the canvas
 * appears and 2.5 s pass; keys are ignored until then. state picks what paint and handleKey do: 3
 * is the splash, 0 a list of items shown one at a time, and 1 a text page. menuType then picks the
 * key handler, where key 4 confirms and keys 0 and 2 step through items. fromPause records whether
 * the menus were reached from the pause menu, so that Back returns there instead of to the main
 * menu.
 */
package unnamed;

import game.PMMidlet;

import javax.microedition.lcdui.Graphics;

public final class MainMenu implements Runnable {
  private GameThread game = null;
  private boolean fromPause = false;
  /**
   * Static, so it outlives menu instances; it is loaded from the stored settings and saved on
   * every toggle.
   */
  private static boolean soundOn = true;
  /**
   * Starts at 3, so paint shows the splash until the thread opens the main menu.
   */
  private int state = 3;
  private String[] items;
  private String[] helpLines = null;
  private int selectedIndex = 0;
  /**
   * Set by setMenu: 0 main, 1 pause, 2 help pages, 3 settings, 4 mode, 5 level list;
   * dispatchMenuKey and dispatchPageKey route keys by it.
   */
  private int menuType;
  private PMMidlet midlet = null;
  private GameScreen canvas = null;
  private Thread thread = null;
  private ScoreStore settings;
  /**
   * Help page index from 0 to 3, read by showPage.
   */
  private int page;
  /**
   * Level number of the first list item: 1 for the single-level list, 9 for two-player mode.
   */
  private int levelBase;
  private long splashStart;
  /**
   * run clears this once the splash time is over; until then handleKey drops every key.
   */
  private boolean splashShowing = true;

  public MainMenu(PMMidlet m, GameScreen gs) {
    this.canvas = gs;
    gs.setScene(this);
    ResourceManager.getInstance().loadSplash();
    try {
      // If the store cannot be opened, settings stays null and soundOn keeps its current value,
      // which starts as true.
      this.settings = new ScoreStore();
      soundOn = this.settings.soundOn;
    } catch (Exception e) {
    }
    if (soundOn) ResourceManager.getInstance().playMusic();
    this.thread = new Thread(this);
    this.thread.start();
    this.midlet = m;
  }

  public final void showPage() {
    String[] t = null;
    // Each page sets its text lines and a single bottom item; handleHelpKey steps the page from 0
    // to 3, and the next key after page 3 leaves the pages.
    switch (this.page) {
      case 0:
        {
          t = new String[] {"[ДАЛЕЕ]"};
          this.helpLines = new String[] {"Альтернативное настоящее.", " Четыре сверх-державы", "развивают свои космические", " программы. Целью всех", "программ выбран Марс.", "Колонизация красной плане-", "ты должна окончательно", "решить все споры о праве"};
          break;
        }
      case 1:
        {
          t = new String[] {"[ДАЛЕЕ]"};
          this.helpLines = new String[] {"на мировое господство.", "Примерно в одно время на", "Марс были доставлены", "четыре экспедиции.", "Загадочная Россия и", "колонизаторы из NASA,", "восточная мудрость Хосин,", "и жители палестинских", "песков Аль-Кахир."};
          break;
        }
      case 2:
        {
          t = new String[] {"[ДАЛЕЕ]"};
          this.helpLines = new String[] {"УПРАВЛЕНИЕ:", "  КУРСОР, 2,4,6,8", "Выбор: 5", "Характеристики: 7", "К следующему юниту: 1,3", "Отмена: 0"};
          break;
        }
      case 3:
        {
          t = new String[] {"МЕНЮ"};
          this.helpLines = new String[] {"ОБ АВТОРАХ", " ", "РАЗРАБОТКА:", "NORTH PIXEL", "WAP.NORTHPIXEL.EXAMPLE", " ", " ", "(C) 2006"};
          break;
        }
    }

    // setMenu resets state to 0, so state 1 must be set after it to route keys to dispatchPageKey.
    this.setMenu(t, 2);
    this.state = 1;
    this.canvas.repaint();
  }

  private void showSettingsMenu() {
    // The first item shows the current sound setting, so the menu is rebuilt after each toggle.
    String t2 = soundOn ? "ЗВУК ВКЛЮЧЕН" : "ЗВУК ВЫКЛЮЧЕН";
    this.setMenu(new String[] {t2, "СБРОСИТЬ РЕКОРД", "НАЗАД"}, 3);
  }

  public final int getHeight() {
    return 208;
  }

  public final int getWidth() {
    return 176;
  }

  private void showLevelList() {
    String[] p = null;
    int i = 0;
    // The single-level list holds one title per stored unlocked level plus Back. With a stored
    // value of 3, titles 0 to 2 fill slots 0 to 2 and Back goes to slot 3; with a value of 0, Back
    // is the only item.
    if (this.levelBase == 1) {
      p = new String[this.settings.score + 1];
      for (i = 0; i < this.settings.score; ++i) {
        p[i] = (ResourceManager.missionTitles)[i];
      }
    } else {
      // Two-player mode lists two titles from index levelBase - 1. With levelBase 9, titles 8 and
      // 9 fill slots 0 and 1, the loop leaves i at 10, and Back lands at slot 10 - 8 = 2.
      p = new String[3];
      for (i = this.levelBase - 1; i < this.levelBase - 1 + 2; ++i) {
        p[i - (this.levelBase - 1)] = (ResourceManager.missionTitles)[i];
      }
    }
    // i ends one past the last title copied, so Back always takes the last slot of the array.
    p[i - (this.levelBase - 1)] = "НАЗАД";
    this.setMenu(p, 5);
  }

  private void showModeMenu() {
    String[] p = new String[] {"УРОВНИ", "ИГРАТЬ НА ДВОИХ", "НАЗАД"};
    this.setMenu(p, 4);
  }

  /**
   * Menu type 0 is handled by handleMainKey, whose indexes 0..3 follow this item order.
   */
  public final void showMainMenu() {
    String[] p = new String[] {"НАЧАТЬ", "ПОМОЩЬ", "НАСТРОЙКИ", "ВЫХОД"};
    this.setMenu(p, 0);
  }

  public final void init() {
    // Makes the menu the canvas scene again: it clears the pending action, reloads the splash
    // images, resets fromPause, and restarts music when sound is on.
    this.canvas.clearAction();
    ResourceManager.getInstance().loadSplash();
    this.canvas.setScene(this);
    this.fromPause = false;
    this.helpLines = new String[10];
    if (soundOn) ResourceManager.getInstance().playMusic();
    this.showMainMenu();
    this.canvas.repaint();
  }

  public final int getLevel() {
    // showLevelList treats this stored value as the number of unlocked single levels.
    return this.settings.score;
  }

  public final void setLevel(int lev) {
    // Any exception, including a store that failed to open, is ignored; the new value may then not
    // be saved.
    try {
      this.settings.score = lev;
      this.settings.saveScore();
    } catch (Exception e) {
    }
  }

  /**
   * Menu type 1 is handled by handlePauseKey, whose indexes 0..4 follow this item order.
   */
  public final void showPauseMenu() {
    // Reloads the splash images that startLevel and resuming release, and sets fromPause so that
    // Back and the help pages return here.
    ResourceManager.getInstance().loadSplash();
    this.canvas.setScene(this);
    this.fromPause = true;
    String[] items = new String[] {"ПРОДОЛЖИТЬ", "НАЧАТЬ СНАЧАЛА", "ПОМОЩЬ", "НАСТРОЙКИ", "ВЫХОД"};
    this.setMenu(items, 1);
  }

  private void setMenu(String[] list, int menuid) {
    // Every menu change goes through here; the selection is reset to the first item.
    this.state = 0;
    this.items = list;
    this.selectedIndex = 0;
    this.menuType = menuid;
    this.canvas.repaint();
  }

  public final void paint(Graphics g) {
    // The splash state draws only splash image 0, centred; the other two states clear the screen
    // themselves.
    switch (this.state) {
      case 0:
        this.paintMenu(g);
        break;
      case 1:
        this.paintPage(g);
        break;
      case 3:
        {
          g.drawImage(ResourceManager.getInstance().getSplashImage(0), this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
          break;
        }
    }
  }

  public final void handleKey(int key) {
    if (this.splashShowing) {
      return;
    }
    switch (this.state) {
      case 0:
        this.dispatchMenuKey(key);
        break;
      case 1:
        this.dispatchPageKey(key);
        break;
    }
    if (this.canvas.getScene() != null) {
      this.canvas.repaint();
    }
  }

  private void paintMenu(Graphics g) {
    g.setColor(5316354);
    g.fillRect(0, 0, this.getWidth(), this.getHeight());
    g.drawImage(ResourceManager.getInstance().getSplashImage(1), this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
    g.setColor(0);
    // Only the selected item is drawn, in angle brackets, 8 px above the bottom edge and over
    // splash image 1.
    BitmapFont.drawText(g, "<" + this.items[this.selectedIndex] + ">", this.getWidth() / 2, this.getHeight() - 8, Graphics.HCENTER | Graphics.VCENTER);
  }

  private void paintPage(Graphics g) {
    g.setColor(5316354);
    g.fillRect(0, 0, this.getWidth(), this.getHeight());
    g.setColor(0);
    // h is the font metric for 101 and serves as the gap between the bottom item and the lower
    // edge.
    final int h = BitmapFont.getMetric(101);
    GameThread.drawTextLines(g, this.helpLines);
    String cur = this.items[this.selectedIndex];
    // Brackets appear only when more than one item can be reached, so single-item help pages show
    // the bare label.
    if (this.items.length > 1) {
      cur = "<" + cur + ">";
    }
    BitmapFont.drawText(g, cur, this.getWidth() / 2, this.getHeight() - h, Graphics.HCENTER | Graphics.VCENTER);
  }

  private void dispatchMenuKey(int key) {
    switch (this.menuType) {
      case 0:
        this.handleMainKey(key);
        break;
      case 1:
        this.handlePauseKey(key);
        break;
      case 3:
        this.handleSettingsKey(key);
        break;
      case 4:
        this.handleModeKey(key);
        break;
      case 5:
        this.handleLevelKey(key);
        break;
    }
  }

  /**
   * Pages have no navigation: any key moves to the next page or leaves the pages.
   */
  private void dispatchPageKey(int key) {
    switch (this.menuType) {
      case 6:
        this.handleInfoKey(key);
        break;
      case 2:
        this.handleHelpKey(key);
        break;
    }
  }

  private void handleSettingsKey(int key) {
    if (this.navigate(key)) return;
    switch (key) {
      case 4:
        {
          switch (this.selectedIndex) {
            case 0:
              {
                // Toggles the setting, saves it and rebuilds the menu; setMenu resets the
                // selection to index 0, which keeps it on this item. Music then follows the new
                // setting.
                soundOn = !soundOn;
                try {
                  this.settings.soundOn = soundOn;
                  this.settings.saveScore();
                } catch (Exception e) {
                }
                this.showSettingsMenu();
                if (soundOn) ResourceManager.getInstance().playMusic();
                else ResourceManager.getInstance().stopMusic();
                break;
              }
            case 1:
              {
                try {
                  // Resets the stored record; errors are ignored and the settings menu stays open.
                  this.settings.resetScore();
                } catch (Exception e) {
                }
                break;
              }
            case 2:
              {
                if (!this.fromPause) this.showMainMenu(); else this.showPauseMenu();
                break;
              }
          }
          break;
        }
    }
  }

  private void handleModeKey(int key) {
    if (this.navigate(key)) return;
    if (4 == key) {
      switch (this.selectedIndex) {
        case 0:
          // Sets the first level of the list before building it, because showLevelList reads
          // levelBase.
          this.levelBase = 1;
          this.showLevelList();
          break;
        case 1:
          this.levelBase = 9;
          this.showLevelList();
          break;
        case 2:
          if (!this.fromPause) this.showMainMenu(); else this.showPauseMenu();
          break;
      }
    }
  }

  private void handleLevelKey(int key) {
    if (this.navigate(key)) return;
    if (key == 4) {
      // Back is always the last item of the level list.
      if (this.selectedIndex == this.items.length - 1) {
        this.showModeMenu();
        return;
      }
      // Item k starts level levelBase + k, so the second item of the two-player list starts level
      // 10.
      this.startLevel(this.levelBase + this.selectedIndex);
    }
  }

  private void handlePauseKey(int key) {
    if (this.navigate(key)) return;
    switch (key) {
      case 4:
        {
          switch (this.selectedIndex) {
            case 0:
              {
                // Passes the current sound setting to the game and stops menu music, then releases
                // the splash images before the game resumes.
                this.game.soundOn = soundOn;
                if (soundOn) ResourceManager.getInstance().stopMusic();
                ResourceManager.getInstance().releaseSplash();
                this.game.resumeGame();
                break;
              }
            case 1:
              {
                // Restart goes through the mode menu, so a level is picked again and startLevel
                // builds a new game.
                this.showModeMenu();
                break;
              }
            case 2:
              {
                this.page = 0;
                this.showPage();
                break;
              }
            case 3:
              {
                this.showSettingsMenu();
                break;
              }
            case 4:
              {
                try {
                  // The store is closed before music stops and the MIDlet ends; a failure to close
                  // is ignored.
                  this.settings.closeStore();
                } catch (Exception e) {
                }
                ResourceManager.getInstance().stopMusic();
                this.midlet.destroyApp(true);
                this.midlet.notifyDestroyed();
                break;
              }
          }
          break;
        }
    }
  }

  private void handleInfoKey(int key) {
    if (!this.fromPause) this.showMainMenu(); else this.showPauseMenu();
  }

  private void handleHelpKey(int key) {
    // Pages 0 to 2 advance to the next page; after page 3, the menu is reopened according to
    // fromPause.
    if (this.menuType == 2 && this.page < 3) {
      ++this.page;
      this.showPage();
    } else if (!this.fromPause) this.showMainMenu(); else this.showPauseMenu();
  }

  private void handleMainKey(int key) {
    if (this.navigate(key)) return;
    switch (key) {
      case 4:
        {
          switch (this.selectedIndex) {
            case 0:
              {
                // Start opens the mode choice, and help always begins at page 0.
                this.showModeMenu();
                break;
              }
            case 1:
              {
                this.page = 0;
                this.showPage();
                break;
              }
            case 2:
              {
                this.showSettingsMenu();
                break;
              }
            case 3:
              {
                try {
                  this.settings.closeStore();
                } catch (Exception e) {
                }
                ResourceManager.getInstance().stopMusic();
                this.midlet.destroyApp(true);
                this.midlet.notifyDestroyed();
                break;
              }
          }
          break;
        }
    }
  }

  // Keys 0 and 2 cycle through the items; returns true when the key was consumed.
  private boolean navigate(int key) {
    switch (key) {
      case 0:
        {
          // With 3 items at index 2, key 0 wraps to 0; key 2 at index 0 wraps to 2.
          this.selectedIndex = (this.selectedIndex + 1) % this.items.length;
          return true;
        }
      case 2:
        {
          if (this.selectedIndex == 0) this.selectedIndex = this.items.length - 1; else --this.selectedIndex;
          return true;
        }
    }
    return false;
  }

  private void startLevel(int level) {
    // Each start builds a new GameThread and registers it with the MIDlet. fromPause is cleared
    // here and set again only by showPauseMenu.
    this.game = new GameThread(this.midlet, this, this.canvas);
    this.midlet.setGame(this.game);
    this.fromPause = false;
    this.game.level = level;
    this.game.soundOn = soundOn;
    if (soundOn) ResourceManager.getInstance().stopMusic();
    // Splash images are freed and a garbage collection is requested before the game resumes.
    ResourceManager.getInstance().releaseSplash();
    System.gc();
    this.game.resumeGame();
  }

  public final void run() {
    // Wait for the canvas to appear, then keep the splash for 2.5 s before showing the menu.
    while (!this.canvas.isShown()) {
      Thread.yield();
    }
    this.splashStart = System.currentTimeMillis();
    this.canvas.repaint();
    this.canvas.serviceRepaints();
    // The loop polls the clock without yielding. Clearing splashShowing both ends it and lets
    // handleKey accept keys, and showMainMenu then switches state to 0 and repaints.
    while (this.splashShowing) {
      if (System.currentTimeMillis() - this.splashStart > 2500L) {
        this.splashShowing = false;
        this.showMainMenu();
      }
    }
  }
}
