/*
 * Plays sound resources through MMAPI players, in one of two modes. In multi-player mode the
 * constructor creates, realizes and prefetches a player for every soundTable row up front. In
 * single-player mode one player is created on demand in play, and it is closed and rebuilt
 * whenever a different sound is requested. currentIndex records the last sound played, which
 * getState, stopCurrent and the switch logic in play rely on; the static enabled flag mutes play,
 * and the static volume is applied only when a player is created.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
	public static boolean enabled = true;
	private String[] resourceNames;
	// per sound: resource index, mime type index, disabled flag (1 = skip)
	private int[][] soundTable;
	private static final String[] mimeTypes = {
		"audio/midi",
		"audio/amr",
		"audio/mmf",
		"audio/x-wav"
	};
	public Player[] players;
	public Player singlePlayer;
	private boolean useSinglePlayer;
	public int currentIndex;
	/**
	 * Level from 0 to 100 passed to VolumeControl.setLevel when each player is created; a later
	 * change affects only players created afterwards.
	 */
	public static int volume = 100;

	public SoundPlayer(String[] resNames, int[][] sndTable, boolean[] ignored, boolean singleMode) {
		resourceNames = null;
		soundTable = null;
		players = null;
		singlePlayer = null;
		useSinglePlayer = false;
		currentIndex = -1;
		resourceNames = resNames;
		soundTable = sndTable;
		useSinglePlayer = singleMode;
		if (!useSinglePlayer) {
			initPlayers();
		}
	}

	private void initPlayers() {
		try {
			players = new Player[soundTable.length];
			for (int i = 0; i < soundTable.length; i++) {
				loadPlayer(i);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadPlayer(int index) {
		InputStream is = null;
		try {
			// Rows flagged 1 get no player, and play and stopPlayer skip them as well.
			if (soundTable[index][2] == 1) {
				return;
			}
			System.out.println(new StringBuffer().append("str=").append(resourceNames[soundTable[index][0]]).toString());
			// In multi-player mode a missing resource leaves the slot null, which play treats as
			// nothing to play.
			if ((is = getClass().getResourceAsStream(resourceNames[soundTable[index][0]])) == null) {
				return;
			}
			if (!useSinglePlayer) {
				players[index] = Manager.createPlayer(is, mimeTypes[soundTable[index][1]]);
				players[index].realize();
				players[index].prefetch();
				VolumeControl vc = (VolumeControl) players[index].getControl("VolumeControl");
				vc.setLevel(volume);
			} else {
				System.out.println(new StringBuffer().append("str=").append(mimeTypes[soundTable[index][1]]).toString());
				// Overwrites singlePlayer without closing it; reloadPlayer releases the old player
				// before calling this.
				singlePlayer = Manager.createPlayer(is, mimeTypes[soundTable[index][1]]);
				singlePlayer.realize();
				singlePlayer.prefetch();
				VolumeControl vc = (VolumeControl) singlePlayer.getControl("VolumeControl");
				vc.setLevel(volume);
			}
			is.close();
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
			try {
				if (is != null) {
					is.close();
				}
			} catch (Exception closeError) { }
		}
	}

	/**
	 * Returns 0 when no sound has been played yet or no single player exists; otherwise it returns
	 * the player's MMAPI state.
	 */
	public final int getState() {
		if (!useSinglePlayer) {
			if (currentIndex != -1) {
				return players[currentIndex].getState();
			}
			return 0;
		} else if (singlePlayer == null) {
			return 0;
		} else {
			return singlePlayer.getState();
		}
	}

	public final void play(int index, int times) {
		try {
			if (!enabled) {
				return;
			}
			if (index == -1) {
				return;
			}
			if (soundTable[index][2] == 1) {
				return;
			}
			if (!useSinglePlayer) {
				if (players[index] == null) {
					return;
				}
				// Only one sound plays at a time: a different sound that was playing is stopped
				// first.
				if (index != currentIndex && currentIndex != -1) {
					stopPlayer(currentIndex);
				}
				// A sound that is still running is left alone rather than restarted; otherwise it
				// is rewound to the start. times goes to setLoopCount, where -1 loops without end.
				if (players[index].getState() != Player.STARTED) {
					players[index].prefetch();
					if (players[index].getMediaTime() != 0L) {
						players[index].setMediaTime(0L);
					}
					players[index].setLoopCount(times);
					players[index].start();
				}
			} else {
				// Single mode builds the player lazily, and a request for another sound closes the
				// current one and loads the new one.
				if (singlePlayer == null) {
					loadPlayer(index);
				} else if (index != currentIndex && currentIndex != -1) {
					reloadPlayer(index);
				}
				if (singlePlayer.getState() != Player.STARTED) {
					singlePlayer.prefetch();
					singlePlayer.setLoopCount(times);
					singlePlayer.start();
				}
			}
			currentIndex = index;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void stopCurrent() {
		stopPlayer(currentIndex);
	}

	private void stopPlayer(int index) {
		try {
			if (index == -1) {
				return;
			}
			if (soundTable[index][2] == 1) {
				return;
			}
			if (!useSinglePlayer) {
				if (players == null) {
					return;
				}
				if (players[index] != null) {
					if (players[index].getState() == Player.STARTED) {
						players[index].stop();
					}
				}
				return;
			} else {
				if (singlePlayer == null) {
					return;
				}
				// Single mode closes the player on stop, so the next play reloads it from the
				// resource; a player that is not running is left open.
				if (singlePlayer.getState() == Player.STARTED) {
					singlePlayer.stop();
					singlePlayer.close();
					singlePlayer = null;
				}
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Releases before loading, so the old single player is closed before singlePlayer is replaced.
	 */
	private void reloadPlayer(int index) {
		try {
			releasePlayer(index);
			loadPlayer(index);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * stopPlayer runs first; in single mode it may already have closed and cleared the player, and
	 * then the null check skips a second close.
	 */
	private void releasePlayer(int index) {
		try {
			stopPlayer(index);
			if (!useSinglePlayer) {
				if (players[index] != null) {
					try {
						players[index].deallocate();
					} catch (Exception e) { }
					players[index].close();
					players[index] = null;
				}
			} else if (singlePlayer == null) {
			} else {
				singlePlayer.deallocate();
				singlePlayer.close();
				singlePlayer = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
