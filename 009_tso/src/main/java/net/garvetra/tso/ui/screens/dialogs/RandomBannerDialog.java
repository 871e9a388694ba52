/*
 * Shows a promotional banner popup whose header, subheader, button text and media come from the
 * configured random banner, and leaves the dialog disabled when none is configured. Each time the
 * dialog is shown, a non-empty media URL either swaps the content pane for a lazily built video
 * layout and starts VLC playback, or downloads a picture and shows it in the picture label. The
 * purchase button opens the main screen, and Escape goes home; both paths end in closeModal.
 * closeModal resets the player flags set at show time and dereferences the slider, so setSlider
 * must be called before the dialog can be closed.
 */
package net.garvetra.tso.ui.screens.dialogs;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;
import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.config.jaxb.ui.XmlButton;
import net.garvetra.tso.config.jaxb.ui.XmlLabel;
import net.garvetra.tso.config.jaxb.ui.XmlPanel;
import net.garvetra.tso.core.InactivityTimer;
import net.garvetra.tso.core.PosConfiguration;
import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.core.VlcVideoPlayerService;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.components.MouseInterceptor;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiPopupBox;
import net.garvetra.tso.ui.events.EscapeKeyListener;
import net.garvetra.tso.ui.screens.TsoScreen;
import net.garvetra.tso.ui.screens.context.MainScreenContext;
import net.garvetra.tso.ui.utils.UiUtils;

public class RandomBannerDialog extends UiPopupBox<Void> implements EscapeKeyListener, MouseInterceptor {
	
    
    /**
     * Element ids looked up in the built panel and, by createVideoPanel, in the raw scheme;
     * BANNER_HEADERS is only used by the video layout.
     */
    private static final String BANNER_HEADERS = "banner.headers";
	
	private static final String LABEL_PAYMENT_LOGOS = "label.paymentLogos";

	private static final String BTN_START_PURCHASING = "btn.startPurchasing";
	
	private static final String BANNER_SUBHEADER = "banner.subheader";
	private static final String BANNER_HEADER = "banner.header";
    
	private static final String PICTURE_ELID = "picture";
	/**
	 * Built on the first video show and reused by later shows.
	 */
	private JPanel videoPanel;

	private UiLabel picture;
	private ShopManager shopManager;
    private ScreenNavigator navigator;
	private PosConfiguration config;
	private VlcVideoPlayerService vlcPlayer;

	private SliderScreen slider;
	/**
	 * Replaces the component's own enabled state, so setEnabled only flips this flag; the
	 * constructor clears it when no banner is configured.
	 */
	private boolean isEnabled = true;
	
	
	@Override
	public boolean isEnabled() {
		return this.isEnabled;
	}
	
	@Override
	public void setEnabled(boolean isEnabled){
		this.isEnabled = isEnabled;
	}

	public RandomBannerDialog() {
		super(UiResources.getPanel("popup.random.banner"), 0);
		shopManager = Main.findService(ShopManager.class);
        navigator = Main.findService( ScreenNavigator.class );
		config = Main.findService(PosConfiguration.class);
		vlcPlayer = Main.findService(VlcVideoPlayerService.class);
		
		// Cached for the image branch of componentShown.
		picture = (UiLabel) panel.getById(PICTURE_ELID);
		
		// Without a configured banner no texts or listeners are set, so showing the dialog loads
		// no media.
		if (config.getRandomBanner() != null) {
			((UiLabel) panel.getById(BANNER_HEADER)).setText(config.getRandomBanner().getHeader());
			((UiLabel) panel.getById(BANNER_SUBHEADER)).setText(config.getRandomBanner().getSubHeader());
			((UiButton) panel.getById(BTN_START_PURCHASING)).setText(config.getRandomBanner().getButtonText());
			((UiButton) panel.getById(BTN_START_PURCHASING)).addActionListener(e->{navigator.navigateTo( TsoScreen.main, new MainScreenContext() );closeModal();});
			
			
			// Media is resolved on every show rather than once here, so each display re-reads the
			// banner's media URL.
			this.addComponentListener(new ComponentAdapter() {
				@Override
				public void componentShown(ComponentEvent e) {
					System.out.println("Banner is shown");
					String mediaUrl = config.getRandomBanner().getMediaUrl();
					// A null or empty URL keeps the static layout with no media loaded.
					if(mediaUrl != null && !mediaUrl.equals("")){
						if(config.getRandomBanner().isMediaVideo()){
							if(videoPanel==null) createVideoPanel();
							// The video layout replaces the whole content pane, so the original
							// panel with the picture label is no longer displayed.
							setContentPane(videoPanel);
							// These three settings are undone by closeModal.
							vlcPlayer.isFullScreen = true;
							vlcPlayer.getOptions().put("RandomBannerVideo", true);
							VlcVideoPlayerService.isReadyForPlayng = true;
							vlcPlayer.startPlaying(mediaUrl);
						}else{
							// The picture is downloaded into a fixed file name in the pictures
							// directory, overwriting it on each show, then read back; on
							// IOException the label keeps its previous image.
							File hiResFile = new File(shopManager.getPicturesDir(), "main_liberty_banner_picture.png");
							try{
								shopManager.loadPicture(hiResFile, mediaUrl, true);
								picture.setImageIcon(ImageIO.read(hiResFile));
								picture.revalidate();
								picture.repaint();
							}catch(IOException e1){
								System.out.println("banner errors");
							}
						}
					}
						
	            }
			});
		}else isEnabled = false;
	}


	@Override
	public void onEscapePressed() {
		// Escape goes to the home screen, while the purchase button goes to the main screen.
		closeModal();
		navigator.navigateHome();
	}

	/**
	 * Rebuilds the popup layout from the same scheme with the VLC player component in the second
	 * row; the texts are set again because these are fresh components, not the ones in panel.
	 */
	private void createVideoPanel(){
		XmlPanel scheme = UiResources.getPanel("popup.random.banner");
		final BufferedImage backgroundImage = UiResources.getInstance().loadImage("window_background");
		

		videoPanel = new JPanel(){
			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				// Default painting runs first, then the background is stretched as a nine-patch
				// over the full current size.
				UiUtils.drawNinePatchImage(g, new Rectangle(0, 0, getWidth(), getHeight()), backgroundImage);
			}
		};
		videoPanel.setLayout(new MigLayout(scheme.getLayout(), scheme.getColumns(), scheme.getRows()));
		videoPanel.setVisible(true);
		
		TsoPanel headers = new TsoPanel((XmlPanel)scheme.findElement(BANNER_HEADERS));
		
		((UiLabel) headers.getById(BANNER_HEADER)).setText(config.getRandomBanner().getHeader());
		((UiLabel) headers.getById(BANNER_SUBHEADER)).setText(config.getRandomBanner().getSubHeader());
		
		JButton startPurchasing = new UiButton((XmlButton) scheme.findElement(BTN_START_PURCHASING));
		startPurchasing.setText(config.getRandomBanner().getButtonText());
		startPurchasing.addActionListener(e->{navigator.navigateTo( TsoScreen.main, new MainScreenContext() );closeModal();});
		
		UiLabel paymentMethods = new UiLabel((XmlLabel) scheme.findElement(LABEL_PAYMENT_LOGOS));
		
		videoPanel.add(headers, "spanx 3, wrap, w 100%, cell 0 0, align center");
		// Height has a 100 px minimum and 70% preferred, and the zero minimums let the player
		// shrink below its own preferred size.
		videoPanel.add(vlcPlayer.getVideoPlayer(), "h 100:70%, align center, wrap 35, span 3, cell 0 2, wmin 0, hmin 0");
		videoPanel.add(startPurchasing, "align center, span 3, w 380, h 100, wrap 35");
		videoPanel.add(paymentMethods, "align center, wrap, hmax 60, span 3");
	}
	
	public void closeModal() {
		// Stops the slider's timed action; needs a slider set through setSlider.
		Main.findService(InactivityTimer.class).removeTimer(getSlider().sliderMoverAction);
		VlcVideoPlayerService.isReadyForPlayng = false;
		vlcPlayer.getOptions().remove("RandomBannerVideo");
		vlcPlayer.setIsFullScreen(false);
		vlcPlayer.stopPlaying();
		// Called last, after playback is stopped, so showModal returns null.
		endModal(null);
    }

	public SliderScreen getSlider() {
		return slider;
	}

	public void setSlider(SliderScreen slider) {
		this.slider = slider;
	}
}
