/*
 * Plays shop video reviews through libVLC, drawing into an AWT canvas and implementing the player
 * interface that the video player calls. The constructor points native loading at a VLC folder
 * under the app's lib path and builds the embedded component. It wires player events that toggle a
 * centred play logo and a loading overlay window, and for banner videos it resizes the canvas once
 * media is ready. A play button panel takes the canvas's place while idle, and clicking it swaps
 * the canvas back in and starts playback. The static isReadyForPlayng flag is set by playback
 * calls, and the next move or resize of the canvas calls play once and clears it.
 */
package net.garvetra.tso.video.spi;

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
import java.awt.event.ActionListener;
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

import net.garvetra.tso.DisplayType;
import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.core.VideoPlayer;
import net.garvetra.tso.ui.components.UiScrollGridPanel;
import net.garvetra.tso.ui.screens.dialogs.PictureZoomDialog;
import net.garvetra.tso.ui.screens.models.ShopItemModel;

import uk.co.caprica.vlcj.binding.RuntimeUtil;
import uk.co.caprica.vlcj.player.base.Logo;
import uk.co.caprica.vlcj.player.base.LogoPosition;
import uk.co.caprica.vlcj.player.base.MediaPlayer;
import uk.co.caprica.vlcj.player.base.MediaPlayerEventAdapter;
import uk.co.caprica.vlcj.player.component.EmbeddedMediaPlayerComponent;

public class VideoSpiWinVLC implements VideoPlayer.PlayerSpi {
	public EmbeddedMediaPlayerComponent mediaPlayerComponent;
	/**
	 * Used as the libVLC native search path and, with a plugins subfolder appended, as
	 * VLC_PLUGIN_PATH.
	 */
	private final  String NATIVE_LIBRARY_SEARCH_PATH = Main.libPath.getAbsolutePath() +"\\VLC\\";
	public boolean isFullScreen = false;
	/**
	 * Static, so one flag is shared by every instance of this class in the JVM.
	 */
	public static boolean isReadyForPlayng = false;
	/**
	 * Only two keys are read, in mediaPlayerReady: "RandomBannerVideo", where only presence
	 * matters, and "BannerClickListener", whose value is cast to ActionListener.
	 */
	private Map<String,Object> customOptions = new HashMap<String, Object>();
	
	private VideoPreviewLayer videoPlayer;
	private PlayButton playButton;
	private String currentVideoUrl;
	private ShopItemModel itemModel;
	/**
	 * Handed unchanged to PictureZoomDialog together with the picture list.
	 */
	private int videoNum;
	
	public VideoSpiWinVLC() {
		Main.logger.debug("Path for searching VLC libs {}",NATIVE_LIBRARY_SEARCH_PATH);
		// The native search path is skipped when the eclipse_debug property exists, but the plugin
		// path below is set either way.
		if(!System.getProperties().containsKey("eclipse_debug")) {
			NativeLibrary.addSearchPath(RuntimeUtil.getLibVlcLibraryName(), NATIVE_LIBRARY_SEARCH_PATH);
		}
		System.setProperty("VLC_PLUGIN_PATH", NATIVE_LIBRARY_SEARCH_PATH+"\\plugins\\");
		
		// Constructing the component loads libVLC, so the search path and plugin property must
		// already be set by this point.
		mediaPlayerComponent = new EmbeddedMediaPlayerComponent();
		
		for (Object prop :System.getProperties().entrySet()) {
			Main.logger.debug(""+prop);
		}
		
		// The logo shows on stop and pause and hides while playing; the loading overlay turns on
		// at opening and buffering and off at ready, stop and pause.
		mediaPlayerComponent.mediaPlayer().events().addMediaPlayerEventListener(new MediaPlayerEventAdapter() {
	        @Override
	        public void stopped(MediaPlayer mediaPlayer) {
	        	mediaPlayerComponent.mediaPlayer().logo().enable(true);
	        	mediaPlayerComponent.mediaPlayer().overlay().enable(false);
	        }

			@Override
			public void playing(MediaPlayer mediaPlayer) {
				mediaPlayerComponent.mediaPlayer().logo().enable(false);
			}
			
			@Override
			public void paused(MediaPlayer mediaPlayer) {
				mediaPlayerComponent.mediaPlayer().logo().enable(true);
				mediaPlayerComponent.mediaPlayer().overlay().enable(false);
			}
			
			@Override
			public void opening(MediaPlayer mediaPlayer) {
				mediaPlayerComponent.mediaPlayer().overlay().set(VideoSpiWinVLC.LoadingVideoAnimation.getInstance());
				mediaPlayerComponent.mediaPlayer().overlay().enable(true);
			}
			
			@Override
			public void mediaPlayerReady(MediaPlayer mediaPlayer) {
				mediaPlayerComponent.mediaPlayer().overlay().enable(false); 
				UiResources screen = UiResources.getInstance();
				// Banner sizing runs only when the RandomBannerVideo option is present; otherwise
				// the canvas keeps its layout size.
				if(customOptions.containsKey("RandomBannerVideo")) {
					mediaPlayerComponent.mediaPlayer().controls().setRepeat(true);
					int h = 0;
					int w = 0;
					
					// Full screen ignores the video's shape and takes the whole display.
					if(isFullScreen) {
						mediaPlayerComponent.mediaPlayer().fullScreen().set(true);
						h = screen.displayHeight;
						w = screen.displayWidth;
					} else {
						int videoWidth = mediaPlayerComponent.mediaPlayer().video().videoDimension().width;
						int videoHeight = mediaPlayerComponent.mediaPlayer().video().videoDimension().height;
						int currentHeight = videoPlayer.getHeight();
						
						// size the banner canvas from the video's aspect ratio and the display orientation
						double aspect = (float) videoWidth/ videoHeight;
						// On vertical displays, a 1280x720 video on a 1080 px wide display gets
						// w=1070 and h=(int)(1070/1.7778)=601; portrait videos keep the current
						// height instead.
						if(screen.displayType == DisplayType.vert || screen.displayType == DisplayType.vertLoRes){
							if(videoWidth > videoHeight) {
								w = screen.displayWidth-10;
								h = (int) (w/aspect);
							} else {
								h = currentHeight;
								w = (int) (currentHeight * aspect);
							}
						} else {
							if(videoWidth > videoHeight) {
								if(videoHeight < currentHeight) {
									h = currentHeight;
									w = (int) (currentHeight*aspect);
								}else if(videoWidth < screen.displayWidth) {
									h = currentHeight;
									w = (int) (currentHeight*aspect);
								}else {
									w = screen.displayWidth-10;
									h = (int) (w/aspect);
								}
							}else {
								h = currentHeight;
								w = (int) (currentHeight*aspect);
							}
						}
					}
					Main.logger.debug("W - "+w+", H - "+h);
					// The maximum size is also set so the layout manager does not stretch the
					// canvas past the computed size when the parent is revalidated.
					videoPlayer.setBounds(videoPlayer.getX(), videoPlayer.getY(), w, h);
					videoPlayer.setMaximumSize(new Dimension(w,h));
					
					videoPlayer.getParent().revalidate();
				}
				
				if(customOptions.containsKey("BannerClickListener")) {
					// This assigns the private field of the inner canvas directly; a
					// processMouseEvent click in full screen calls it.
					videoPlayer.customListener = (ActionListener) customOptions.get("BannerClickListener");
				}
			}
			
			@Override
			public void buffering(MediaPlayer mediaPlayer, float newCache) {
				mediaPlayerComponent.mediaPlayer().overlay().enable(true);
			}
	    });
		Main.logger.debug("Vlc status {}",mediaPlayerComponent.mediaPlayer().status());
		
		// Besides binding the VLC surface, this stores the canvas in videoPlayer, so it must run
		// before videoPlayer is used below.
		setVideoSurface(new VideoPreviewLayer(this));
		
		setPlayButton(new PlayButton());
		videoPlayer.setPlayButton(playButton);
		Main.logger.debug("Created new playButton for a  player {}",playButton);
		
		// The logo is built from the play button's image and starts disabled until a stop or pause
		// event shows it.
		Logo logo = Logo.logo()
				.image(playButton.playLogo)
				.position(LogoPosition.CENTRE)
				.opacity(0.8f)
				.enable(false);
		mediaPlayerComponent.mediaPlayer().logo().set(logo);
		// Clicking the idle button swaps it for the canvas in the same panel and starts from the
		// beginning or resumes; a button with no parent is ignored.
		playButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				JPanel c = (JPanel) playButton.getParent();
				if(c == null) return;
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
				System.err.println("componentShown");
			}
			
			@Override
			public void componentResized(ComponentEvent e) {
				System.err.println("componentResized");
				// Move and resize act as a one-shot trigger: play runs once after a start call,
				// then the flag is cleared.
				if(isReadyForPlayng) {
					mediaPlayerComponent.mediaPlayer().controls().play();
					isReadyForPlayng = false;
				}
			}
			
			@Override
			public void componentMoved(ComponentEvent e) {
				System.err.println("componentMoved");
				if(isReadyForPlayng) {
					mediaPlayerComponent.mediaPlayer().controls().play();
					isReadyForPlayng = false;
				}
			}
			
			@Override
			public void componentHidden(ComponentEvent e) {
				System.err.println("componentHidden");
				// Keeps the loading overlay window from staying on screen once the canvas is
				// hidden.
				mediaPlayerComponent.mediaPlayer().overlay().enable(false);
			}
		});
	}
	
	@Override
	public long pausePlaying() {
		mediaPlayerComponent.mediaPlayer().controls().pause();
		return mediaPlayerComponent.mediaPlayer().status().time();
	}
	
	@Override
	public void setVideoSurface(Canvas newVideoSurface) {
		// The cast means only a VideoPreviewLayer is accepted; any other Canvas throws
		// ClassCastException.
		videoPlayer = (VideoPreviewLayer) newVideoSurface;
		mediaPlayerComponent.mediaPlayer().videoSurface().set(mediaPlayerComponent.mediaPlayerFactory().videoSurfaces().newVideoSurface(newVideoSurface));
		mediaPlayerComponent.revalidate();
		mediaPlayerComponent.repaint();
	}
	
	@Override
	public boolean isPlaying() {
		return mediaPlayerComponent.mediaPlayer().status().isPlaying();
	}
	
	@Override
	public void setFullScreen(boolean isFullScreen) {
		this.isFullScreen = isFullScreen;
	}
	
	/**
	 * Builds the zoom list from every item picture, plus a video entry carrying the seek time when
	 * a review URL exists.
	 */
	private void openPictureZoomDialog(long seek) {
		List<Object> pictures = new ArrayList<Object>();
		for (int i = 0; i < itemModel.getItemDetails().getPictures(); i++) {
			pictures.add(itemModel.getShop().getItemPicture(itemModel.getItemDetails(), i));
		}
		if(itemModel.getItemDetails().getUrlVideoReview() != null) {pictures.add(new PictureZoomDialog.VideoUrl(itemModel.getItemDetails().getUrlVideoReview(), seek));}
		// Clearing the flag stops a later canvas move or resize from restarting playback.
		isReadyForPlayng = false;
		new PictureZoomDialog(pictures, videoNum).showModal();
	}
	
	/**
	 * Records the item context used by continuePlaying and the zoom dialog, and returns the same
	 * single button on every call.
	 */
	public  PlayButton getPlayButton(ShopItemModel itemModel, int videoNum) {
		currentVideoUrl = itemModel.getItemDetails().getUrlVideoReview();
		this.itemModel=itemModel;
		this.videoNum=videoNum;
		return playButton;
	}
	public void setPlayButton(PlayButton playButton) {
		this.playButton = playButton;
	}
	
	@Override
	public void setCustomOption(String option, Object value) {
		customOptions.put(option, value);
	}
	
	@Override
	public void removeCustomOption(String option) {
		customOptions.remove(option);
	}
	
	@Override
	public void setReadyForPlaying(boolean ready) {
		isReadyForPlayng = ready;
	}
	@Override
	public void startPlaying(String url) {
		videoPlayer.setVisible(true);
		// Playback starts only if prepare succeeds; prepare passes a preferred-resolution option
		// to VLC.
		if(mediaPlayerComponent.mediaPlayer().media().prepare(url,"--preferred-resolution=1080")) {
			isReadyForPlayng = true;
			mediaPlayerComponent.mediaPlayer().controls().play();
		}else {
			Main.logger.debug("Vlc is not ready for playing O_o");
		}
	}
	
	@Override
	public void stopPlaying() {
		mediaPlayerComponent.mediaPlayer().controls().stop();
		mediaPlayerComponent.mediaPlayer().overlay().enable(false);
		isReadyForPlayng = false;
		// In full screen the canvas stays in place; otherwise the play button replaces it in the
		// same panel.
		if(!isFullScreen && videoPlayer.getParent()!=null) {
			JPanel panel = (JPanel) videoPlayer.getParent();
			panel.remove(videoPlayer);
			panel.add(playButton);
		}
	}
	
	@Override
	public void continuePlaying(long seek) {
		Main.logger.debug("VlcVideoPlayerService startPlaying with param "+seek);
		videoPlayer.setVisible(true);
		if(mediaPlayerComponent.mediaPlayer().status().time() <=0 && seek <=0) {
			// With no current URL, or if prepare fails, nothing plays and the flag stays
			// unchanged.
			if(currentVideoUrl!= null && mediaPlayerComponent.mediaPlayer().media().prepare(currentVideoUrl)) {
				System.out.println("New playing");
				isReadyForPlayng = true;
				mediaPlayerComponent.mediaPlayer().controls().play();
			}
		} else {
			System.out.println("Continue playing");
			isReadyForPlayng = true;
			mediaPlayerComponent.mediaPlayer().controls().play();
		}
	}

	@Override
	public Component getPlayerComponent() {
		return videoPlayer;
	}

	
	/**
	 * Canvas that VLC renders into; it also turns mouse input into pause, resume, zoom and
	 * scroll-grid forwarding.
	 */
	public class VideoPreviewLayer  extends Canvas{
		private static final long serialVersionUID = 1L;
		public PlayButton playButton;
		private VideoSpiWinVLC vlcPlayer;
		private ActionListener customListener;
		
		public VideoPreviewLayer(VideoSpiWinVLC vlcPlayer) {
			Main.logger.debug("Creating video canvas");
			this.vlcPlayer = vlcPlayer;
			// Enabling these masks makes AWT deliver mouse events to the process methods below
			// even without registered listeners.
			enableEvents(AWTEvent.MOUSE_EVENT_MASK|AWTEvent.MOUSE_MOTION_EVENT_MASK);
		}
		public void setPlayButton(PlayButton playButton) {
			Main.logger.debug("Setting play button {}",playButton);
			this.playButton = playButton;
		}
		public void play(String url) {
			Main.logger.debug("VideoPreviewLayer start playing");
			vlcPlayer.startPlaying(url);
		}
		/**
		 * A null panel just stops; pause leaves the canvas in place, while stop swaps in the play
		 * button and refreshes the panel.
		 */
		public void stopPlaying(JPanel panel, boolean isPause) {
			if(panel == null) {
				vlcPlayer.stopPlaying();
				return;
			}
			Main.logger.debug("Stop playing from canvas, hide canvas and set playbutton visible");
			if(isPause) {vlcPlayer.pausePlaying();
			}else {
				vlcPlayer.stopPlaying();
				panel.remove(this);
				panel.add(playButton);
			}
			panel.revalidate();
			panel.repaint();	
		}
		
		@Override
		protected void processMouseMotionEvent(MouseEvent e) {
			// The scroll grid is expected three parents up; while it is being dragged, playback
			// stops and the motion event is still forwarded so dragging continues.
			if(isFullScreen) return;
			Container parent = getParent().getParent().getParent();
			if(parent instanceof UiScrollGridPanel && ((UiScrollGridPanel) parent).dragged) {
				JPanel panel = (JPanel) getParent();
				System.out.println("Stop while mouse motion");
				stopPlaying(panel, false);
				// panel.getParent().getParent() reaches the same grid, since panel is this
				// canvas's parent.
				isReadyForPlayng = false;
				((UiScrollGridPanel) panel.getParent().getParent()).processMouseMotionEvent(e);
			} else if(parent instanceof UiScrollGridPanel) {
				((UiScrollGridPanel) parent).processMouseMotionEvent(e);
			}
		}
		
		@Override
		protected void processMouseEvent(MouseEvent e) {
			// In full screen a single left click fires the banner listener with a null event, then
			// toggles pause and resume; all other events are dropped.
			if(isFullScreen) {
				if (e.getID() == MouseEvent.MOUSE_CLICKED && e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 1) {
					if(customListener != null) {
						customListener.actionPerformed(null);
					}
					if(VideoSpiWinVLC.this.isPlaying()) {
						System.out.println("Pause while one click for full screen");
						pausePlaying();
					} else {
						System.out.println("Continue while one click for full screen");
						continuePlaying(0);
					}
				} 
				return;
			}
			// forward the event to the enclosing scroll grid so it can handle scrolling
			if(getParent() != null) {
				if(getParent().getParent().getParent() instanceof UiScrollGridPanel) {
					((UiScrollGridPanel) getParent().getParent().getParent()).processMouseEvent(e);
				}
			} else if(playButton.getParent().getParent().getParent() instanceof UiScrollGridPanel) {
				((UiScrollGridPanel) playButton.getParent().getParent().getParent()).processMouseEvent(e);
			}
			
			// A double click pauses if playing, reads the time, returns the button to the panel
			// and opens the zoom dialog at that time.
			if (e.getID() == MouseEvent.MOUSE_CLICKED && e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2 && !e.isConsumed()) {
				e.consume();
				JPanel panel = (JPanel) getParent();
				boolean isPlaying = vlcPlayer.isPlaying();
				if(isPlaying) stopPlaying(panel, true); else {revalidate();repaint();}
				// Read after the pause so the dialog resumes from where playback stopped.
				long currentTime = vlcPlayer.mediaPlayerComponent.mediaPlayer().status().time();
				panel.remove(this);
				panel.add(playButton);
				openPictureZoomDialog(currentTime);
				return;
			}
			
			// A single left click toggles between pause and resume.
			if (e.getID() == MouseEvent.MOUSE_CLICKED && e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 1) {
				if(vlcPlayer.isPlaying()) {
					JPanel panel = (JPanel) getParent();
					stopPlaying(panel, true);
				} else {
					revalidate();
					repaint();
					vlcPlayer.continuePlaying(0);
				}
				return;
			}
			
		}

		/**
		 * Only loads the URL into the player; startPlaying or continuePlaying actually begin
		 * playback.
		 */
		public void prepare(String urlVideoReview) {
			mediaPlayerComponent.mediaPlayer().media().prepare(urlVideoReview);
		}
		
		public ActionListener getCustomListener() {
			return customListener;
		}

		public void setCustomListener(ActionListener customListener) {
			this.customListener = customListener;
		}
	}

	/**
	 * Lazily created singleton window, owned by the main frame, that shows a looping GIF and
	 * serves as the VLC overlay during opening and buffering.
	 */
	public static class LoadingVideoAnimation extends JWindow {
		private static final long serialVersionUID = 1L;
		BufferedImage logoImage;
		private static LoadingVideoAnimation instance;
		
		private LoadingVideoAnimation(JFrame owner) {
			// The alpha-compatible configuration together with the fully transparent background
			// lets only the GIF show over the video.
			super(owner,WindowUtils.getAlphaCompatibleGraphicsConfiguration());
			setBackground(new Color(0,0,0, 0));
			JLabel label = new JLabel(new ImageIcon(getClass().getResource("/videoloading.gif")));
			label.setBounds(0, 0, 300, 300);
			add(label);
		}
		public static LoadingVideoAnimation getInstance() {
			if(instance == null) {
				instance = new LoadingVideoAnimation(MainFrame.getInstance());
			}
			return instance;
		}
	}
	
	public static class PlayButton extends JPanel {
		private static final long serialVersionUID = 1L;
		public BufferedImage img;
		public BufferedImage playLogo;
		
		/**
		 * Both images load from the classpath; if reading fails, the error is logged and img and
		 * playLogo stay null.
		 */
		public PlayButton() {
			try (InputStream imgStream = ShopManager.class.getResourceAsStream("/playbutton.png");
					InputStream playLogoStream = ShopManager.class.getResourceAsStream("/play-logo.png")) {
				img = ImageIO.read(imgStream);
				playLogo = ImageIO.read(playLogoStream);
			} catch (IOException ex) {
				Main.logger.error("Can`t load playbutton.png",ex);
			}
		}
		
		@Override
		public Dimension getPreferredSize() {
			// Falls back to 500x350 when the button image failed to load.
			return (img == null) ? new Dimension(500, 350) : new Dimension(img.getWidth(), img.getHeight());
		}
		
		@Override
		public void paint(Graphics g) {
			super.paint(g);
			
			if(img != null) {
				// This centres the image; a 600x400 panel with a 200x100 image draws it at x=200
				// and y=150.
				int x = (getWidth() - img.getWidth()) / 2;
				int y = (getHeight() - img.getHeight()) / 2;
				g.drawImage(img, x, y, this);
			}
		}

		@Override
		public String toString() {
			return "PlayButton [img=" + img + "]";
		}
	}
}
