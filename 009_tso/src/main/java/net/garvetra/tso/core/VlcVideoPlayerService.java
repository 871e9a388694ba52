/*
 * Embeds a libVLC player, through vlcj, into a Swing shop screen, so that an item's review video
 * plays inside a canvas that trades places with a play-button panel. preStartModule must run
 * before startModule. The first points JNA at the bundled VLC libraries, then creates the canvas
 * and player component and registers an event listener. That listener toggles the play logo and
 * the loading overlay, and resizes the canvas when the "RandomBannerVideo" option is present.
 * startModule binds the canvas as the video surface, builds the play button and logo, and wires
 * the click and component listeners. getPlayButton records the item, URL and index that
 * continuePlaying and the zoom dialog read later, while the static isReadyForPlayng flag links
 * play requests to the canvas resize/move listener.
 */
package net.garvetra.tso.core;

import com.sun.jna.NativeLibrary;
import com.sun.jna.platform.WindowUtils;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;

import net.garvetra.tso.AppModule;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.DisplayType;
import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.ui.components.UiScrollGridPanel;
import net.garvetra.tso.ui.screens.dialogs.PictureZoomDialog;
import net.garvetra.tso.ui.screens.models.ShopItemModel;

import uk.co.caprica.vlcj.binding.RuntimeUtil;
import uk.co.caprica.vlcj.media.MediaRef;
import uk.co.caprica.vlcj.media.TrackType;
import uk.co.caprica.vlcj.player.base.Logo;
import uk.co.caprica.vlcj.player.base.LogoPosition;
import uk.co.caprica.vlcj.player.base.MediaPlayer;
import uk.co.caprica.vlcj.player.base.MediaPlayerEventListener;
import uk.co.caprica.vlcj.player.component.EmbeddedMediaPlayerComponent;

/**
 * Lifecycle is preStartModule, then startModule, then stopModule, which releases the native
 * player, so no player method may be called after it.
 */
public class VlcVideoPlayerService implements AppModule {	
	public EmbeddedMediaPlayerComponent mediaPlayerComponent;
	
	/**
	 * Built from Main.libPath with backslash separators and a trailing separator, so the plugin
	 * path in preStartModule can be appended directly.
	 */
	private final String NATIVE_LIBRARY_SEARCH_PATH = Main.libPath.getAbsolutePath() + "\\VLC\\";
	private VideoPreviewLayer videoPlayer;
	/**
	 * When true, the canvas mouse handlers stop forwarding to the grid, and stopPlaying leaves the
	 * canvas in its parent instead of swapping the play button back.
	 */
	public boolean isFullScreen = false;
	/**
	 * Set when play is requested. The next resize or move of the canvas calls play once more and
	 * clears it, and stopPlaying, a grid drag and opening the zoom dialog also clear it.
	 */
	public static boolean isReadyForPlayng = false;
	private PlayButton playButton;
	private String currentVideoUrl;
	private int videoNum;
	private ShopItemModel itemModel;
	/**
	 * Only the presence of the "RandomBannerVideo" key is checked, in mediaPlayerReady; its value
	 * is never read.
	 */
	private Map<String, Object> options;

	/**
	 * Panel drawing playbutton.png centred; its playLogo image becomes the VLC logo shown over a
	 * paused or stopped video.
	 */
	public static class PlayButton extends JPanel {		
		private static final long serialVersionUID = 1L;
		public BufferedImage img;
		public BufferedImage playLogo;
		
		public PlayButton() {
			// Both streams close through try-with-resources; on an IOException the error is logged
			// and the image fields stay null, which the size and paint methods tolerate.
			try (InputStream imgStream = ShopManager.class.getResourceAsStream("/playbutton.png");
					InputStream playLogoStream = ShopManager.class.getResourceAsStream("/play-logo.png")) {
				Main.logger.debug("Instantiate PlayButton panel. Try to load playbutton png");
				img = ImageIO.read(imgStream);
				playLogo = ImageIO.read(playLogoStream);
			} catch (IOException ex) {
				Main.logger.error("Can`t load playbutton.png", ex);
			}
		}
		
		@Override
		public Dimension getPreferredSize() {
			// Falls back to 500x350 when the button image did not load.
			return img == null ? new Dimension(500, 350) : new Dimension(img.getWidth(), img.getHeight());
		}
		
		@Override
		public void paint(Graphics g) {
			super.paint(g);
			if(img != null) {
				// Centres the image, e.g. a 600-wide panel with a 200-wide image gives x = (600 -
				// 200) / 2 = 200.
				int x = (this.getWidth() - img.getWidth()) / 2;
				int y = (this.getHeight() - img.getHeight()) / 2;
				g.drawImage(img, x, y, this);
			}
		}

		@Override
		public String toString() {
			return "PlayButton [img=" + img + "]";
		}	
		
	}

	@Override
	public void preStartModule() {
		Main.logger.debug("Path for searching VLC libs {}", NATIVE_LIBRARY_SEARCH_PATH);
		// The search path must be registered before the player component is created at the end of
		// this method, because creating it loads libvlc.
		NativeLibrary.addSearchPath(RuntimeUtil.getLibVlcLibraryName(), NATIVE_LIBRARY_SEARCH_PATH);
		// Sets a JVM system property pointing at the plugins folder under the same VLC directory.
		System.setProperty("VLC_PLUGIN_PATH", NATIVE_LIBRARY_SEARCH_PATH + "\\plugins\\");
		// The canvas exists from here, but it becomes the video surface only in startModule.
		videoPlayer = new VideoPreviewLayer(this);
		mediaPlayerComponent = new EmbeddedMediaPlayerComponent();
		for(Object prop: System.getProperties().entrySet()) {
			Main.logger.debug(prop+"");
		}
		// Starts with an empty map so mediaPlayerReady can query it without a null check;
		// setOptions may replace it.
		setOptions(new HashMap<String, Object>());
		
		// Only a few callbacks act: stopped and paused show the logo and hide the overlay, playing
		// hides the logo, opening and buffering show the loading overlay, and ready hides it.
		mediaPlayerComponent.mediaPlayer().events().addMediaPlayerEventListener(new MediaPlayerEventListener() {
			
			@Override
			public void volumeChanged(MediaPlayer mediaPlayer, float volume) {
				
			}
			
			@Override
			public void videoOutput(MediaPlayer mediaPlayer, int newCount) {
				
			}
			
			@Override
			public void titleChanged(MediaPlayer mediaPlayer, int newTitle) {
				
			}
			
			@Override
			public void timeChanged(MediaPlayer mediaPlayer, long newTime) {
				
			}
			
			@Override
			public void stopped(MediaPlayer mediaPlayer) {
				System.out.println("*****Stop event");
				mediaPlayerComponent.mediaPlayer().logo().enable(true);
				mediaPlayerComponent.mediaPlayer().overlay().enable(false);
			}
			
			@Override
			public void snapshotTaken(MediaPlayer mediaPlayer, String filename) {
				
			}
			
			@Override
			public void seekableChanged(MediaPlayer mediaPlayer, int newSeekable) {
				
			}
			
			@Override
			public void scrambledChanged(MediaPlayer mediaPlayer, int newScrambled) {
				
			}
			
			@Override
			public void positionChanged(MediaPlayer mediaPlayer, float newPosition) {
				
			}
			
			@Override
			public void playing(MediaPlayer mediaPlayer) {
				System.out.println("*****Playing event");
				mediaPlayerComponent.mediaPlayer().logo().enable(false);
			}
			
			@Override
			public void paused(MediaPlayer mediaPlayer) {
				System.out.println("*****Pause event");
				mediaPlayerComponent.mediaPlayer().logo().enable(true);
				mediaPlayerComponent.mediaPlayer().overlay().enable(false);
			}
			
			@Override
			public void pausableChanged(MediaPlayer mediaPlayer, int newPausable) {
				
			}
			
			@Override
			public void opening(MediaPlayer mediaPlayer) {
				System.out.println("*****Opening event");
				// Installs the singleton loading window as the overlay on each open, then shows it
				// until ready or stop hides it.
				mediaPlayerComponent.mediaPlayer().overlay().set(LoadingVideoAnimation.getInstance());
				mediaPlayerComponent.mediaPlayer().overlay().enable(true);
			}
			
			@Override
			public void muted(MediaPlayer mediaPlayer, boolean muted) {
				
			}
			
			@Override
			public void mediaPlayerReady(MediaPlayer mediaPlayer) {
				System.out.println("*****Ready event");
				mediaPlayerComponent.mediaPlayer().overlay().enable(false);
				// Resizes the canvas to the video's aspect ratio. E.g. a horizontal screen 1280
				// wide, a layer 300 high and a 640x360 video: 360 is not below 300, 640 is below
				// 1280, so h = 300 and w = (int)(300 * 1.7778) = 533.
				if (options.containsKey("RandomBannerVideo")) {
					
							mediaPlayerComponent.mediaPlayer().video().videoDimension();
							int videoWidth = mediaPlayerComponent.mediaPlayer().video().videoDimension().width;
							int videoHeight = mediaPlayerComponent.mediaPlayer().video().videoDimension().height;
							videoPlayer.getWidth();
							int layerHeight = videoPlayer.getHeight();
							System.out.println(UiResources.getInstance().displayType);
							int h = 0;
							int w = 0;
							// Width over height, divided in float precision, so a 1920x1080 video
							// gives about 1.7778.
							double aspect = (float)videoWidth / videoHeight;
							UiResources screen = UiResources.getInstance();
							// Fit the layer to the video's aspect ratio, depending on screen orientation
							if(screen.displayType == DisplayType.vert || screen.displayType == DisplayType.vertLoRes) {
								if(videoWidth > videoHeight) {
									w = screen.displayWidth - 10;
									h = (int) (w / aspect);
								} else {
									h = layerHeight;
									w = (int) (layerHeight*aspect);
								}
							} else if(videoWidth > videoHeight) {
								if( videoHeight < layerHeight) {
									h = layerHeight;
									w = (int) (layerHeight*aspect);
								} else if(videoWidth < screen.displayWidth) {
									h = layerHeight;
									w = (int) (layerHeight*aspect);
								} else {
									// A landscape video at least as tall as the layer and as wide
									// as the display is capped to the display width minus 10; e.g.
									// 1920x1080 on a 1280 screen gives w = 1270 and h = (int)(1270
									// / 1.7778) = 714.
									w = screen.displayWidth - 10;
									h = (int) (w / aspect);
								}
							} else {
								h = layerHeight;
								w = (int) (layerHeight*aspect);
							}
							System.out.println("W - " + w + ", H - " + h);
							// Keeps the current position, sets the maximum size so the layout
							// respects it, and revalidates the parent to apply it.
							videoPlayer.setBounds(videoPlayer.getX(), videoPlayer.getY(), w, h);
							videoPlayer.setMaximumSize(new Dimension(w, h));
							videoPlayer.getParent().revalidate();
				}
			}
			
			@Override
			public void mediaChanged(MediaPlayer mediaPlayer, MediaRef media) {
				System.out.println("*****Media changed event");
			}
			
			@Override
			public void lengthChanged(MediaPlayer mediaPlayer, long newLength) {
				
			}
			
			@Override
			public void forward(MediaPlayer mediaPlayer) {
				
			}
			
			@Override
			public void finished(MediaPlayer mediaPlayer) {
				System.out.println("*****Finished event");
			}
			
			@Override
			public void error(MediaPlayer mediaPlayer) {
				
			}
			
			@Override
			public void elementaryStreamSelected(MediaPlayer mediaPlayer, TrackType type, int id) {
				
			}
			
			@Override
			public void elementaryStreamDeleted(MediaPlayer mediaPlayer, TrackType type, int id) {
				
			}
			
			@Override
			public void elementaryStreamAdded(MediaPlayer mediaPlayer, TrackType type, int id) {
				
			}
			
			@Override
			public void corked(MediaPlayer mediaPlayer, boolean corked) {
				
			}
			
			@Override
			public void chapterChanged(MediaPlayer mediaPlayer, int newChapter) {
				
			}
			
			@Override
			public void buffering(MediaPlayer mediaPlayer, float newCache) {
				System.out.println("*****Buffering event");
				mediaPlayerComponent.mediaPlayer().overlay().enable(true);
			}
			
			@Override
			public void backward(MediaPlayer mediaPlayer) {
				
			}
			
			@Override
			public void audioDeviceChanged(MediaPlayer mediaPlayer, String audioDevice) {
				
			}

		});

	}

	@Override
	public void startModule() throws ConfigurationException {
		// Needs preStartModule to have run, since mediaPlayerComponent is created there.
		Main.logger.debug("Vlc status {}", mediaPlayerComponent.mediaPlayer().status());
		setVideoSurface(videoPlayer);
		setPlayButton(new PlayButton());
		videoPlayer.setPlayButton(playButton);
		Main.logger.debug("Created new playButton for a  player {}", playButton);
		// Logo is the play icon, centred at 80% opacity and initially off; the stopped and paused
		// events turn it on.
		Logo logo = Logo.logo()
		        .image(playButton.playLogo)
		        .position(LogoPosition.CENTRE)
		        .opacity(0.8f)
		        .enable(false);
		mediaPlayerComponent.mediaPlayer().logo().set(logo);
		playButton.addMouseListener(new MouseAdapter() {
			
			@Override
			public void mouseClicked(MouseEvent e) {
				Main.logger.debug("Click on playbutton and play video and hide this button");
				// Does nothing if the button is not in a container; otherwise puts the canvas in
				// its place at CENTER and starts or resumes playback.
				JPanel c = (JPanel)playButton.getParent();
				if(c == null) {
					return;
				}
				c.remove(playButton);
				c.add(videoPlayer, BorderLayout.CENTER);
				c.revalidate();
				c.repaint();
				videoPlayer.setVisible(true);
				continuePlaying(0);
			}
		});
		videoPlayer.addComponentListener(new ComponentListener() {
		
			
			@Override
			public void componentShown(ComponentEvent e) {
				System.out.println("Shown");
				
			}
			
			@Override
			public void componentResized(ComponentEvent e) {
				System.out.println("Resized");
				// Resize and move behave the same: after a play request, the first layout change
				// of the canvas calls play again and clears the flag so it happens once.
				if(isReadyForPlayng) {
					mediaPlayerComponent.mediaPlayer().controls().play();
					isReadyForPlayng = false;
				}
			}
			
			@Override
			public void componentMoved(ComponentEvent e) {
				System.out.println("Moved");
				if(isReadyForPlayng) {
					mediaPlayerComponent.mediaPlayer().controls().play();
					isReadyForPlayng = false;
				}
			}
			
			@Override
			public void componentHidden(ComponentEvent e) {
				System.out.println("Hidden");
				// The loading overlay is its own window and does not hide with the canvas, so it
				// is turned off here.
				mediaPlayerComponent.mediaPlayer().overlay().enable(false);
			}
		});	

	}

	@Override
	public void stopModule() {
		Main.logger.debug("VlcVideoPlayerService stopped");
		mediaPlayerComponent.release();
		
	}
	
	/**
	 * Prepares the URL and plays. If prepare fails, only a debug line is logged and the flag stays
	 * as it was.
	 */
	public void startPlaying(String url) {
		Main.logger.debug("VlcVideoPlayerService startPlaying 2");
		videoPlayer.setVisible(true);
		if(mediaPlayerComponent.mediaPlayer().media().prepare(url)) {
			isReadyForPlayng = true;
			this.mediaPlayerComponent.mediaPlayer().controls().play();
		} else {
			Main.logger.debug("Vlc is not ready for playing O_o");
		}
	}
	
	public void continuePlaying(long seek) {
		Main.logger.debug("VlcVideoPlayerService startPlaying with param " + seek);
		videoPlayer.setVisible(true);
		// A player time of 0 or less together with a seek of 0 or less means a fresh start, using
		// the URL stored by getPlayButton, and the method returns if there is none. Any other
		// case, such as a pause at 12000 ms, only resumes with play. seek selects the branch and
		// is not used to seek.
		if(mediaPlayerComponent.mediaPlayer().status().time() <= 0 && seek <= 0) {
			if(currentVideoUrl == null) {
				return;
			}
			if(mediaPlayerComponent.mediaPlayer().media().prepare(currentVideoUrl)) {
				System.out.println("New playing");
				isReadyForPlayng = true;
				this.mediaPlayerComponent.mediaPlayer().controls().play();
				
			}
		} else {
			System.out.println("Continue playing");
			isReadyForPlayng = true;
			this.mediaPlayerComponent.mediaPlayer().controls().play();
		}
	}
	
	public void stopPlaying() {
		Main.logger.debug("VlcVideoPlayerService stop playing");
		// Stops, hides the overlay and clears the flag. Outside full screen it also swaps the
		// canvas back for the play button without revalidating, which
		// VideoPreviewLayer.stopPlaying does afterwards.
		this.mediaPlayerComponent.mediaPlayer().controls().stop();
		this.mediaPlayerComponent.mediaPlayer().overlay().enable(false);
		isReadyForPlayng = false;
		if(!this.isFullScreen && this.getVideoPlayer().getParent() != null) {
			JPanel panel = (JPanel) this.getVideoPlayer().getParent();
			panel.remove(this.getVideoPlayer());
			panel.add(this.playButton);
		}
	}
	
	/**
	 * Returns the player's current time in milliseconds, read right after the pause request.
	 */
	public long pausePlaying() {
		Main.logger.debug("VlcVideoPlayerService pause playing");
		this.mediaPlayerComponent.mediaPlayer().controls().pause();
		return this.mediaPlayerComponent.mediaPlayer().status().time();
	}
	
	/**
	 * Although typed as Canvas, the argument must be a VideoPreviewLayer or the cast throws; it is
	 * stored and then wrapped by the player factory as the VLC video surface.
	 */
	public void setVideoSurface(Canvas newVideoSurface) {
		Main.logger.debug("VlcVideoPlayerService change surface");
		this.videoPlayer = (VideoPreviewLayer) newVideoSurface;
		this.mediaPlayerComponent.mediaPlayer().videoSurface().set(this.mediaPlayerComponent.mediaPlayerFactory().videoSurfaces().newVideoSurface(newVideoSurface));
		this.mediaPlayerComponent.revalidate();
		this.mediaPlayerComponent.repaint();
	}
	
	public boolean isPlaying() {
		return this.mediaPlayerComponent.mediaPlayer().status().isPlaying();
	}
	
	public Component getVideoPlayer() {
		return this.videoPlayer;
	}
	
	/**
	 * Canvas that VLC renders into. It handles its own mouse events so clicks pause, resume or
	 * open the zoom dialog, and it passes events up to the enclosing UiScrollGridPanel three
	 * container levels up.
	 */
	public class VideoPreviewLayer extends Canvas {
		
		private static final long serialVersionUID = 1L;
		public PlayButton playButton;
		private VlcVideoPlayerService vlcPlayer;

		public VideoPreviewLayer(VlcVideoPlayerService vlcPlayer) {
			Main.logger.debug("Creating video canvas");
			this.vlcPlayer = vlcPlayer;
			// No listeners are registered on this canvas, so these masks are what make AWT call
			// its processMouseEvent and processMouseMotionEvent overrides.
			enableEvents(AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK);
		}
		
		public void setPlayButton(PlayButton playButton) {
			Main.logger.debug("Setting play button {}", playButton);
			this.playButton = playButton;
		}
		
		public void play(String url) {	
			Main.logger.debug("VideoPreviewLayer start playing");
			vlcPlayer.startPlaying(url);
		}
		 
		/**
		 * A null panel stops only the service. isPause pauses and keeps the canvas in place, and
		 * otherwise playback stops and the play button replaces the canvas before the panel is
		 * refreshed.
		 */
		public void stopPlaying(JPanel panel, boolean isPause) {
			if(panel == null) {
				vlcPlayer.stopPlaying();
				return;
			}
			Main.logger.debug("Stop playing from canvas, hide canvas and set playbutton visible");
			if(isPause) {
				vlcPlayer.pausePlaying();
			} else {
				vlcPlayer.stopPlaying();
				panel.remove(VideoPreviewLayer.this);
				panel.add(playButton);
			}
			panel.revalidate();
			panel.repaint();
		}
		
		@Override
		protected void processMouseMotionEvent(MouseEvent e) {
			// Mouse motion is ignored in full screen.
			if(isFullScreen) {
				return;
			}
			// While the grid is being dragged, playback stops and the play button returns, then
			// the event goes on to the grid so scrolling continues. Otherwise the event is only
			// forwarded.
			Container parent = this.getParent().getParent().getParent();
			if(parent instanceof UiScrollGridPanel && ((UiScrollGridPanel)parent).dragged) {
				JPanel panel = (JPanel) VideoPreviewLayer.this.getParent();
				System.out.println("Stop while mouse motion");
				stopPlaying(panel, false);
				isReadyForPlayng = false;
				((UiScrollGridPanel)panel.getParent().getParent()).processMouseMotionEvent(e);
			}  else if(parent instanceof UiScrollGridPanel) {
				((UiScrollGridPanel)parent).processMouseMotionEvent(e);
			}
		};
		
		@Override
		protected void processMouseEvent(MouseEvent e) {
			// In full screen a single left click toggles pause and resume, and every other mouse
			// event is dropped.
			if(isFullScreen) {
				if(e.getID() == MouseEvent.MOUSE_CLICKED && e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 1) {					
					if(VlcVideoPlayerService.this.isPlaying()) {
						System.out.println("Pause while one click for full screen");
						VlcVideoPlayerService.this.pausePlaying();
					} else {
						System.out.println("Continue while one click for full screen");
						VlcVideoPlayerService.this.continuePlaying(0);
					}
				}
				return;
			}
			// The grid receives the event first; when the canvas has no parent, the play button's
			// ancestor is used instead.
			if(this.getParent() != null) {
				if(this.getParent().getParent().getParent() instanceof UiScrollGridPanel) {
					((UiScrollGridPanel)this.getParent().getParent().getParent()).processMouseEvent(e);
				}
			} else {
				((UiScrollGridPanel)playButton.getParent().getParent().getParent()).processMouseEvent(e);
			}
			System.out.println("Mouse event " + e.getID());
			System.out.println("Mouse button " + e.getButton());
			System.out.println("Mouse click count " + e.getClickCount());
			// AWT delivers the first click of a double click as a count-1 event, so it passes
			// through the single-click branch below first. The double click is then consumed so it
			// is handled once, and it pauses, records the time, swaps the button back and opens
			// the zoom dialog at that time.
			if(e.getID() == MouseEvent.MOUSE_CLICKED && e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2 && !e.isConsumed() ) {
				e.consume();
				System.out.println("Double click open");
				JPanel panel = (JPanel) this.getParent();
				if(vlcPlayer.isPlaying()) {
					System.out.println("Pause while double click");
					stopPlaying(panel, true);	
				} else {
					this.revalidate();
					this.repaint();
				}
				long currentTime = vlcPlayer.mediaPlayerComponent.mediaPlayer().status().time();
				System.out.println("Current video time " + currentTime);
				panel.remove(this);
				panel.add(playButton);
				openPictureZoomDialog(currentTime);				
			} else if(e.getID() == MouseEvent.MOUSE_CLICKED && e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 1 ) {
				System.out.println("Single click open");
				if(vlcPlayer.isPlaying()) {
					System.out.println("Pause while one click");
					JPanel panel = (JPanel) VideoPreviewLayer.this.getParent();
					stopPlaying(panel, true);	
				} else {
					this.revalidate();
					this.repaint();
					vlcPlayer.continuePlaying(0);
				}
			}
		}

		/**
		 * Loads the URL into the player without starting playback.
		 */
		public void prepare(String urlVideoReview) {
			mediaPlayerComponent.mediaPlayer().media().prepare(urlVideoReview);
		}
	}
	
	
	public void setIsFullScreen(boolean isFullScreen) {
		this.isFullScreen = isFullScreen;
	}
	
	/**
	 * Requires getPlayButton to have set itemModel. It lists the item's pictures at high
	 * resolution for indexes 0 to count-1, then adds the video with the seek time when a review
	 * URL exists. The flag is cleared so a canvas layout change does not restart playback behind
	 * the modal dialog.
	 */
	private void openPictureZoomDialog(long seek) {
		List<Object> pictures = new ArrayList<>();
		for(int i=0; i < itemModel.getItemDetails().getPictures(); i++) {
			pictures.add(itemModel.getShop().getItemPicture(itemModel.getItemDetails(), i, ShopManager.PictureResolution.high));			
		}
		if(itemModel.getItemDetails().getUrlVideoReview() != null) {
			pictures.add(new PictureZoomDialog.VideoUrl(itemModel.getItemDetails().getUrlVideoReview(), seek));
		}
		isReadyForPlayng = false;
		new PictureZoomDialog(pictures, videoNum).showModal();
	}
	
	/**
	 * Returns the one shared button for every item, so continuePlaying and the zoom dialog use
	 * only the item from the latest call.
	 */
	public PlayButton getPlayButton(ShopItemModel itemModel, int videoNum) {
		this.currentVideoUrl = itemModel.getItemDetails().getUrlVideoReview();
		this.itemModel = itemModel;
		this.videoNum = videoNum;
		return playButton;
	}

	public void setPlayButton(PlayButton playButton) {
		this.playButton = playButton;
	}

	public Map<String, Object> getOptions() {
		return options;
	}

	public void setOptions(Map<String, Object> options) {
		this.options = options;
	}

	/**
	 * Transparent window showing videoloading.gif, used as the VLC overlay while a video opens or
	 * buffers. It is created lazily on first request, owned by MainFrame, and reused afterwards.
	 */
	public static class LoadingVideoAnimation extends JWindow {
		private static final long serialVersionUID = 1L;
		BufferedImage logoImage;
		
		private static LoadingVideoAnimation instance;
		
		private LoadingVideoAnimation(JFrame owner) {
	        // The alpha-capable configuration together with a fully transparent background leaves
	        // only the gif visible over the video.
	        super(owner, WindowUtils.getAlphaCompatibleGraphicsConfiguration());

	        this.setBackground(new Color(0, 0, 0, 0));
	        
	        JLabel label = new JLabel(new ImageIcon(this.getClass().getResource("/videoloading.gif")));
	        // Fixed 300x300 bounds for the gif label.
	        label.setBounds(0, 0, 300, 300);
	        this.add(label);
	    }
		
		public static LoadingVideoAnimation getInstance() {
			if (instance == null) {
				instance = new LoadingVideoAnimation(MainFrame.getInstance());
			}
			return instance;
		}
	}
}
