/*
 * Builds one GameView when constructed and ties the MIDlet lifecycle to it: startApp makes the
 * view current and calls showNotify, pauseApp calls hideNotify, and destroyApp drops the view and
 * stops music through GamePlay. The static instance field keeps the last MIDlet constructed, for
 * use from other code. GetAppInfo reads application properties into static fields, and WebRequest
 * asks the platform to open a fixed link.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GamePlay;
import unnamed.GameView;

public class MainMIDlet extends MIDlet {
	public GameView m_MainView = null;
	public static MainMIDlet instance = null;
	/**
	 * These stay null until GetAppInfo runs, and only GetAppInfo sets them.
	 */
	public static String Version=null, GameName=null, Url=null;
	public static final String LINK_PARAM = "http://portal.example/cms/go/link";
	public static boolean SUPPORT_GMG = false;
	public static int pausIndex;

	public MainMIDlet() {
		instance = this;
		if (m_MainView == null) {
			m_MainView = new GameView(this);

		}
	}

	public void pauseApp() {
		m_MainView.hideNotify();
	}

	public void startApp() throws MIDletStateChangeException {
		Display.getDisplay(this).setCurrent(m_MainView);
		m_MainView.showNotify();
	}

	public void destroyApp(boolean unconditional)
			throws MIDletStateChangeException {
		m_MainView = null;
		GamePlay.stopMusic();
	}

	public void GetAppInfo()
    {
        try
        {
            GameName = getAppProperty("MIDlet-Name");
            Version = getAppProperty("MIDlet-Version");
            Url = getAppProperty("MIDlet-Info-URL");
            // SUPPORT_GMG only records whether the MIDlet-Info-URL property is present.
            if(Url!=null)
                SUPPORT_GMG=true;
            else
                SUPPORT_GMG=false;
        }
        catch (Exception error)
        {
            error.printStackTrace();
        }

    }

    public void WebRequest()
    {
        try
        {
            platformRequest(LINK_PARAM);
        }
        catch (Exception error)
        {
            error.printStackTrace();
        }

    }
}
