/*
 * Shows a full-screen banner described by the configured XmlCustomBanner as one of three kinds: a
 * video with optional texts and pictures, a static layout of texts and pictures, or a GIF with a
 * purchase button on top. The constructor picks the kind and builds its controls, while show() and
 * hide() start and stop the parts that run only while the frame is visible. The video player is
 * driven through a component listener and reset in hide(). Animated header text is rendered once
 * into a GIF by the inner CreateAnimoText, which uses the textAnimo label shared with
 * createTextLabels. Every clickable element runs goPurschase, which leaves the banner.
 */
package net.garvetra.tso.ui.screens.dialogs;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.stream.FileImageOutputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.swing.plaf.basic.BasicInternalFrameUI;

import net.miginfocom.swing.MigLayout;
import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.config.jaxb.main.XmlCustomBanner;
import net.garvetra.tso.config.jaxb.ui.UiState;
import net.garvetra.tso.config.jaxb.ui.XmlFontFace;
import net.garvetra.tso.config.jaxb.ui.XmlLabel;
import net.garvetra.tso.config.jaxb.ui.XmlPanel;
import net.garvetra.tso.core.PosConfiguration;
import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.core.VideoPlayer;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.components.MouseInterceptor;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.utils.CustomBordersFactory;
import net.garvetra.tso.ui.utils.GifSequenceWriter;
import net.garvetra.tso.ui.utils.UiUtils;

/**
 * Этот класс предназначен для показа кастомных баннеров.
 * Класс использует <code>XmlCustomBanner</code> для того что бы достать основные параметры баннера, наподобие текстов, цветов текстов, фотографий: задний фон, основная фотография, фотография по центру. Картинки можно указать как URL, так и локальный путь.
 */
public class CustomBannerScreeen extends JInternalFrame implements MouseInterceptor {

	/**
	 * Ids of elements looked up in the panels built from the popup.custom.banner scheme.
	 */
	private static final String PANEL_START_PURCHASING = "panel.startPurchasing";

	private static final String MIDDLE_PICTURE = "middle.picture";

	private static final String BANNER_HEADERS = "banner.headers";

	private static final String BTN_START_PURCHASING = "btn.startPurchasing";

	/**
	 * Ends with a dot so that appending 1, 2 or 3 yields banner.subheader.1 to banner.subheader.3.
	 */
	private static final String BANNER_SUBHEADER = "banner.subheader.";
	
	private static final String PICTURE_ELID = "picture";


	private JPanel videoPanel;

	private UiLabel picture;
	
	private TsoPanel panelForAnimoText;

	private ShopManager shopManager;

	private ScreenNavigator navigator;

	private PosConfiguration config;

	private VideoPlayer videoPlayer;


	/**
	 * Download target in the shop pictures directory; replaced by the configured local path when
	 * the configured value does not parse as a URL.
	 */
	File mainPictureFile;

	File backgroundPatternFile;

	File middlePictureFile;

	/**
	 * Shared click action for every banner element: returns to the home screen and hides this
	 * frame, which also stops any video through hide().
	 */
	ActionListener goPurschase = e -> {

		navigator.navigateHome();
		this.hide();

	};


	/**
	 * Created at most once, in show(); while it is non-null the animated text is not rebuilt.
	 */
	CreateAnimoText changer;

	/**
	 * Subheader 2 label, set by createTextLabels; the GIF frames are drawn through it.
	 */
	UiLabel textAnimo;

	Timer textAnimator;

	public TsoPanel panel;

	/**
	 * Stays null when the banner is absent or unfilled, so hide() then skips the video player
	 * reset.
	 */
	private BannerType type;


	/**
	 * Chosen in the constructor: either video flag gives VIDEO_BANNER, otherwise the GIF flag
	 * gives FULLSCREEN_GIF, otherwise TEXT_AND_PICTURES.
	 */
	enum BannerType {
		VIDEO_BANNER, TEXT_AND_PICTURES, FULLSCREEN_GIF

	}


	/**
	 * Builds a frameless, title-less frame covering the whole display and wires it to the services
	 * it needs before choosing the banner kind.
	 */
	public CustomBannerScreeen() {


		this.setBorder(null);
		((BasicInternalFrameUI) this.getUI()).setNorthPane(null);
		this.setOpaque(false);
		
		this.setBounds(0, 0, UiResources.getInstance().displayWidth, UiResources.getInstance().displayHeight);
		panel = new TsoPanel(UiResources.getPanel("popup.custom.banner"));
		panel.changeFocus(null);
		
		this.add(panel, BorderLayout.CENTER);

		shopManager = Main.findService(ShopManager.class);
		navigator = Main.findService(ScreenNavigator.class);
		config = Main.findService(PosConfiguration.class);
		videoPlayer = Main.findService(VideoPlayer.class);

		picture = (UiLabel) panel.getById(PICTURE_ELID);



		// Cached pictures from an earlier banner are deleted first, so a banner without a picture,
		// or with a failed download, does not show a stale file; createVideoPanel then falls back
		// to its built-in pattern.
		mainPictureFile = new File(shopManager.getPicturesDir(), "main_liberty_banner_picture.png");
		mainPictureFile.delete();

		backgroundPatternFile = new File(shopManager.getPicturesDir(), "background_picture.png");
		backgroundPatternFile.delete();

		middlePictureFile = new File(shopManager.getPicturesDir(), "middle_picture.png");
		middlePictureFile.delete();


		// Задаю прослушку клика мышки по любым элементам панели
		enableEvents(AWTEvent.MOUSE_EVENT_MASK);

		panelForAnimoText = (TsoPanel) panel.getById("panel.for.animo.text");
		XmlCustomBanner banner = config.getCustomBanner();
		// With no filled banner the panel stays as the scheme defines it, and every control only
		// navigates home.
		if (banner != null && banner.isFilled()) {
			if (banner.isFullScreenVideo() || banner.isMediaVideo()) {
				this.add(panel, BorderLayout.CENTER);
				type = BannerType.VIDEO_BANNER;
			} else if(banner.isFullScreenGif()) {
				type = BannerType.FULLSCREEN_GIF;
			} else {
				this.add(panel, BorderLayout.CENTER);
				type = BannerType.TEXT_AND_PICTURES;
			}
			setupBanner(this.type);
		} else {
			UiUtils.setActionForControls(this.panel, goPurschase, "");
		}
	}


	/**
	 * Dispatches to the setup for the chosen kind; the GIF kind also swaps the normal panel for
	 * the GIF panel first.
	 */
	private void setupBanner(BannerType type) {

		if(type == null)
			return;

		switch (type) {
		case TEXT_AND_PICTURES:
			setupTextAndPicturesBanner();
			break;
		case FULLSCREEN_GIF:
			panel.getById("panel.not.gif").setVisible(false);
			panel.getById("panel.gif").setVisible(true);
			setupGifBanner();
			break;
		case VIDEO_BANNER:
			setupVideoBanner();
			break;
		}
	}


	/**
	 * Copies the configured video into the pictures directory and plays it only while the frame is
	 * shown; nothing is registered if no copy exists afterwards.
	 */
	private void setupVideoBanner() {

		String mediaUrl = config.getCustomBanner().getMediaUrl();
		if (mediaUrl != null && !mediaUrl.equals("")) {
			// The target name is the part after the last backslash, so for C:\media\promo.mp4 the
			// copy is pictures/promo.mp4; a path without backslashes keeps its full text as the
			// name.
			final File video = new File(shopManager.getPicturesDir(), mediaUrl.substring(mediaUrl.lastIndexOf("\\") + 1));
			File videoFrom = new File(mediaUrl);
			try {
				// An existing copy is reused and never overwritten; a copy failure is logged and
				// playback still runs if an older copy exists.
				if (!video.exists() && videoFrom.exists()) {
					Files.copy(videoFrom.toPath(), video.toPath());
				}
			} catch (IOException e1) {
				Main.logger.error("Some errors encountered while copying {}", e1);
			}

			if (video != null && video.exists()) {
				this.addComponentListener(new ComponentAdapter() {

					// The video panel is rebuilt on each show and becomes the content pane,
					// replacing the normal panel.
					@Override
					public void componentShown(ComponentEvent e) {
						Main.logger.debug("Banner is shown {}", video.getAbsolutePath());
						createVideoPanel(video.getAbsolutePath());
						setContentPane(videoPanel);

						videoPlayer.setFullScreen(config.getCustomBanner().isFullScreenVideo());

						// These options tell the player it is playing a banner and what to do on a
						// click; hide() removes them again.
						videoPlayer.setCustomOption("RandomBannerVideo", true);
						videoPlayer.setCustomOption("BannerClickListener", goPurschase);

						videoPlayer.setReadyForPlaying(true);
						videoPlayer.startPlaying(video.getAbsolutePath());

					}

					@Override
					public void componentHidden(ComponentEvent e) {
						super.componentHidden(e);
						videoPlayer.stopPlaying();
					}
				});
			}
		}
	}


	/**
	 * Builds the GIF banner from the media path; the purchase button is added straight to the
	 * frame above the panel.
	 */
	private void setupGifBanner() {

		XmlCustomBanner banner = config.getCustomBanner();

		ImageIcon terminalGif = new ImageIcon(banner.getMediaUrl());
		JLabel gif = new JLabel(terminalGif);

		JButton panelPurchase = new JButton(TextResources.getString("captions.to.shopping"));
		panelPurchase.setFont(UiResources.getFont("banner.start.purchasing").getFace(UiState.normal).getFont());
		panelPurchase.setBounds(new Rectangle(550, 140));
		panelPurchase.setBackground(Color.decode("#46B958"));
		panelPurchase.setForeground(Color.decode("#ffffff"));
		
		panel.getById("panel.gif").add(gif, "grow, push, align center");
		this.add(panelPurchase);
		this.add(panel);

		// The button's layer is higher than the panel's, so it is painted over the GIF.
		getLayeredPane().setLayer(panel, 100);
		getLayeredPane().setLayer(panelPurchase, 102);

		int width = UiResources.getInstance().displayWidth;
		int height = UiResources.getInstance().displayHeight;

		// Centres the 550 px wide button horizontally (550 / 2 = 275) and puts its top 300 px
		// above the bottom; on a 1080 px high display it starts at y 780.
		panelPurchase.setLocation(width/2 - 275, height - 300);
		panelPurchase.addActionListener(goPurschase);


		gif.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				goPurschase.actionPerformed(null);
			}
		});

		revalidate();
		repaint();
	}




	/**
	 * Fills the scheme panel's picture, background, middle picture, texts and button from the
	 * banner configuration.
	 */
	private void setupTextAndPicturesBanner() {

		XmlCustomBanner banner = config.getCustomBanner();


		if (!banner.getMediaUrl().isEmpty() && !banner.isMediaVideo()) {
			// a valid URL is downloaded, otherwise it is treated as a local path
			try {
				new URL(banner.getMediaUrl());
				updateImage(banner.getMediaUrl(), mainPictureFile, picture);

			} catch (Exception e) {
				// Reached only when the value is not a URL, because updateImage handles its own
				// download errors; the value is then read as a local file.
				mainPictureFile = new File(config.getCustomBanner().getMediaUrl());
				setImageIconToLabel(picture, mainPictureFile);
			}
		}

		if (!banner.getBackGroundPictureUrl().isEmpty()) {
			try {
				Main.logger.debug("проверка картинки для фона и загрузка");
				new URL(banner.getBackGroundPictureUrl());
				// Here a failed download also lands in the catch, which retries the same value as
				// a local path; if that read fails too, the background stays unchanged.
				shopManager.loadPicture(backgroundPatternFile, banner.getBackGroundPictureUrl(), true);
				panel.setBackgroundImage(ImageIO.read(backgroundPatternFile));
			} catch (Exception e) {
				Main.logger.debug("banner errors {}", e.getLocalizedMessage());
				backgroundPatternFile = new File(config.getCustomBanner().getBackGroundPictureUrl());
				try {
					panel.setBackgroundImage(ImageIO.read(backgroundPatternFile));
				} catch (IOException e1) {
				}
			}
		}

		// An empty middle picture value hides the label instead of leaving an empty gap.
		if (!banner.getMiddlePictureUrl().isEmpty()) {
			try {
				new URL(banner.getMiddlePictureUrl());
				updateImage(banner.getMiddlePictureUrl(), middlePictureFile,(UiLabel) panel.getById(MIDDLE_PICTURE));

			} catch (Exception e) {

				middlePictureFile = new File(config.getCustomBanner().getMiddlePictureUrl());
				setImageIconToLabel( (UiLabel) panel.getById(MIDDLE_PICTURE),middlePictureFile);
			}
		} else {
			panel.getById(MIDDLE_PICTURE).setVisible(false);
		}

		if (!banner.isMediaVideo()) {
			createTextLabels(panel, banner);
			// The header panel is hidden only when all three texts are empty.
			if (banner.getText1().isEmpty() && banner.getText2().isEmpty() && banner.getText3().isEmpty()) {
				panel.getById(BANNER_HEADERS).setVisible(false);
			}
			createPurchaseLabel(panel, banner);
			// The start-purchasing panel gets a rounded border, radius 20, in the configured
			// button colour; the colours must be in a form Color.decode accepts, such as #46B958.
			panel.getById(PANEL_START_PURCHASING).setBorder(CustomBordersFactory.createRoundBorder(banner.getButtonColor(), 20));
			panel.scheme.setColorCode(banner.getBgColor());
			panel.setBackground(Color.decode(banner.getBgColor()));
			UiUtils.setActionForControls(this.panel, goPurschase, "");
			// Without a main picture the picture panel is hidden; layouts lacking that panel throw
			// from getById, so only the picture label is hidden then.
			String mediaUrl = config.getCustomBanner().getMediaUrl();
			if (mediaUrl == null || mediaUrl.equals("")) {
				try {
					panel.getById("panel.picture").setVisible(false);
				} catch (Exception e) {
					Main.logger.debug("The i-retail started in vert mode. No panel for image", e.getLocalizedMessage());
					picture.setVisible(false);
				}
			}
		}

	}
	
	/**
	 * Downloads url into imageFile and shows it on label; any failure is logged and the label
	 * keeps its current image.
	 */
	private void updateImage(String url, File imageFile,UiLabel label ) {
	    
	    try {
	        Main.logger.debug("проверка картинки и загрузка");
	        shopManager.loadPicture(imageFile, url, true);
	        setImageIconToLabel(label, imageFile);
	    }
	    catch (Exception e1) {
	        e1.printStackTrace();
	        Main.logger.debug("banner errors {}", e1.getLocalizedMessage());
	    }
	}



	/**
	 * Drops the video panel so the next componentShown builds a new one.
	 */
	@Override
	public void dispose() {
		super.dispose();
		videoPanel = null;
	}


	/**
	 * A file that cannot be read is logged with its stack trace and the label is left unchanged.
	 */
	private void setImageIconToLabel(UiLabel label, File hiResFile) {
		try {
			label.setImageIcon(ImageIO.read(hiResFile));
			label.revalidate();
			label.repaint();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}



	/**
	 * Builds the animated subheader GIF on the first show whose subheader 2 text contains a slash
	 * and not for full-screen video; the GIF is drawn through textAnimo's current width and
	 * height, which must be above zero for BufferedImage.
	 */
	public void show() {

		Main.logger.debug("Show banner in type {}", this.type);
		XmlCustomBanner banner = config.getCustomBanner();

		// textAnimo is null until createTextLabels has run, so for a video banner the animation
		// can only appear after the video panel has been built.
		if(banner != null && !banner.isFullScreenVideo() && banner.getText2() != null && !banner.getText2().isEmpty() && banner.getText2().contains("/") && changer == null && textAnimo != null){
			changer = new CreateAnimoText( banner.getText2().toUpperCase(), textAnimo, banner);
			ImageIcon animo =  changer.animoTextIcon;
			JLabel video = new JLabel(animo);
			video.setDoubleBuffered(true);
			video.setIgnoreRepaint(false);
			panelForAnimoText.add(video, "grow, push, align center");
			// The GIF label takes the place of the static subheader 2 label.
			textAnimo.setVisible(false);

			revalidate();
			repaint();
		}



		// Shows the frame; for a video banner this fires componentShown, which starts playback.
		super.show();
	}


	/**
	 * For video banners the player is returned to its normal state before hiding, undoing every
	 * option set in componentShown.
	 */
	public void hide() {
		if (this.type == BannerType.VIDEO_BANNER) {
			videoPlayer.setReadyForPlaying(false);
			videoPlayer.removeCustomOption("RandomBannerVideo");
			videoPlayer.removeCustomOption("BannerClickListener");
			videoPlayer.setFullScreen(false);
			videoPlayer.stopPlaying();
		}

		super.hide();
	}



	/**
	 * Builds the content pane used during video playback: a nine-patch background and, unless the
	 * video is full-screen, texts, middle picture and purchase panel around the player.
	 */
	private void createVideoPanel(String mediaUrl) {

		XmlPanel scheme = UiResources.getPanel("popup.custom.banner");



		XmlCustomBanner banner = config.getCustomBanner();


		videoPanel = new JPanel(){
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				try {
					// The background image is read again on every paint; a read failure leaves
					// only the panel's background colour.
					if(backgroundPatternFile != null && backgroundPatternFile.exists()) {
						UiUtils.drawNinePatchImage(g, new Rectangle(0, 0, getWidth(), getHeight()), ImageIO.read(backgroundPatternFile));
					}
					else {
						BufferedImage backgroundImage = UiResources.getInstance().loadImage("banner_coffee_pattern");
						UiUtils.drawNinePatchImage(g, new Rectangle(0, 0, getWidth(), getHeight()), backgroundImage);
					}
				} catch (IOException e) {

				}
			};
		};


		// Full-screen video uses a single filling cell with no insets; otherwise the layout string
		// comes from the scheme.
		videoPanel.setLayout(new MigLayout(banner.isFullScreenVideo() ? "fill, ins 0" : scheme.getLayout()));
		videoPanel.setBackground(Color.decode(banner.getBgColor()));
		videoPanel.setVisible(true);



		videoPanel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				super.mouseClicked(e);
				goPurschase.actionPerformed(null);
			}
		});

		if (!banner.isFullScreenVideo()) {

			Main.logger.debug("No full screen video");
			TsoPanel headers = new TsoPanel((XmlPanel) scheme.findElement("banner.headers"));
			createTextLabels(headers, banner);

			if (banner.getText1().isEmpty() && banner.getText2().isEmpty() && banner.getText3().isEmpty()) {
				panel.getById(BANNER_HEADERS).setVisible(false);
			}

			TsoPanel panelPurchase = new TsoPanel((XmlPanel) scheme.findElement(PANEL_START_PURCHASING));
			panelPurchase.addClickListener(goPurschase);
			panelPurchase.setBorder(CustomBordersFactory.createRoundBorder(banner.getButtonColor(), 20));

			UiLabel middlePicture = new UiLabel((XmlLabel) scheme.findElement(MIDDLE_PICTURE));

			middlePicture.addActionListener(goPurschase);
			setImageIconToLabel(middlePicture, middlePictureFile);
			middlePicture.setVisible(!banner.getMiddlePictureUrl().isEmpty());
			// hidemode 3 makes an invisible middle picture take no space in the layout.
			videoPanel.add(middlePicture, "hmin 200, wmin 0, alignx center, wrap, span 2, aligny top, hidemode 3");

			// This local panel hides the field of the same name inside this block; it holds the
			// scheme element, not the displayed panel.
			XmlPanel panel;
			if ((panel = (XmlPanel) scheme.findElement("panel.picture")) != null) {

				TsoPanel panelPicture = new TsoPanel(panel);
				panelPicture.removeAll();
				panelPicture.add(videoPlayer.getPlayerComponent(), "wmin 0, align center, grow, push");

				// Headers and player share one row when the scheme has a picture panel, with the
				// wrap after the player.
				videoPanel.add(headers, "w 100%, alignx center, aligny center, growx, pushx, hidemode 3");
				videoPanel.add(panelPicture, "wrap 15, grow, alignx center, wmin 50%");

			} else {
				// Without a picture panel the headers take their own row and the player sits below
				// them, between 300 and 600 px high and preferably 70 %.
				videoPanel.add(headers, "spanx 3, wrap, w 100%, alignx center, aligny top");
				videoPanel.add(videoPlayer.getPlayerComponent(), "h 300:70%:600, wmin 50%, align center, wrap 35, span 3, wmin 0, hmin 0");
			}

			videoPanel.add(panelPurchase, "align center, span 3, wrap 35");

		} else {//full screen video
			Main.logger.debug("Full screen video");
			videoPanel.add(videoPlayer.getPlayerComponent(), "h 100%, w 100%, align center, wmin 0, hmin 0");
		}
	}

	/**
	 * Sets the configured text, text colour and click action on the start-purchasing label.
	 */
	private UiLabel createPurchaseLabel(TsoPanel panel, XmlCustomBanner banner) {
		UiLabel btnStartPurchase = (UiLabel) panel.getById(BTN_START_PURCHASING);
		btnStartPurchase.setText(banner.getButtonText());
		btnStartPurchase.addActionListener(goPurschase);
		((XmlFontFace) btnStartPurchase.xmlFont.getFaces().get(0)).setColor(banner.getBtnTextColor());
		return btnStartPurchase;
	}


	/**
	 * Fills the three subheader labels of the given panel with upper-cased texts, colours and font
	 * heights, all clicking through to goPurschase.
	 */
	private void createTextLabels(TsoPanel panel, XmlCustomBanner banner) {

		UiLabel text1 = (UiLabel) panel.getById(BANNER_SUBHEADER + 1);
		text1.setText(banner.getText1().toUpperCase());
		((XmlFontFace) text1.xmlFont.getFaces().get(0)).setColor(banner.getSubHeader1Color());
		text1.xmlFont.setOriginalHeight(banner.getText1Size() + "");

		text1.addActionListener(goPurschase);


		UiLabel text2 = (UiLabel) panel.getById(BANNER_SUBHEADER + 2);
		// A slash marks text to animate, so it is left off the label here and shown by show() as a
		// GIF instead.
		if (!banner.getText2().contains("/")) {
			text2.setText(banner.getText2().toUpperCase());
		}
		((XmlFontFace) text2.xmlFont.getFaces().get(0)).setColor(banner.getSubHeader2Color());
		text2.xmlFont.setOriginalHeight(banner.getText2Size() + "");


		text2.addActionListener(goPurschase);

		// Kept so show() can tell that the labels exist and draw the GIF frames through this
		// label.
		textAnimo = text2;

		UiLabel text3 = (UiLabel) panel.getById(BANNER_SUBHEADER + 3);
		text3.setText(banner.getText3().toUpperCase());
		((XmlFontFace) text3.xmlFont.getFaces().get(0)).setColor(banner.getSubHeader1Color());
		text3.xmlFont.setOriginalHeight(banner.getText3Size() + "");

		text3.addActionListener(goPurschase);
	}


	/**
	 * Renders the slash-separated text into an animated GIF in a working folder, then exposes it
	 * as animoTextIcon.
	 */
	@SuppressWarnings("resource")
    class CreateAnimoText {
		/**
		 * Absolute paths, so the folder sits at the root of the current file system.
		 */
		private static final String ANIMO_FOLDER = "/animo/";
		private static final String ANIMO_ANIMO_GIF = "/animo/animo.gif";

		/**
		 * Empties or creates the working folder, writes the GIF and loads it; on an IOException
		 * animoTextIcon stays null.
		 */
		public CreateAnimoText( String  text, UiLabel animoText, XmlCustomBanner banner) {

			try {
				File animoDir =  new File(ANIMO_FOLDER);
				if(!animoDir.exists()) {
					animoDir.mkdir();
				} else {
				    
				    for(File file : animoDir.listFiles()) {
				        file.delete();
				    }
                }
				File animoFile = new File(ANIMO_ANIMO_GIF);
				animoFile.createNewFile();

				createTextAnimationGif(text, animoText, banner);

				animoTextIcon = new ImageIcon(ANIMO_ANIMO_GIF);

			} catch (IOException e) {
				e.printStackTrace();
			}
		}


		/**
		 * Draws the label's current text into a transparent image of the label's size and saves it
		 * as frame_<n>.png.
		 */
		private File createFrame(int totalCount) throws IOException {
			BufferedImage frame = new BufferedImage(textAnimo.getWidth(), textAnimo.getHeight(), BufferedImage.TYPE_4BYTE_ABGR);

			File file = new File(ANIMO_FOLDER + "frame_" + totalCount + ".png");
			textAnimo.drawText((Graphics2D) frame.getGraphics(), UiState.normal);

			ImageIO.write(frame, "png", file);

			return file;
		}


		/**
		 * Each word is typed out one letter per frame and then held for five frames; for HI/GO
		 * that gives H, HI, 5 x HI, G, GO, 5 x GO, frames 1 to 14.
		 */
		private void createTextAnimationGif(String text, UiLabel animoText, XmlCustomBanner banner) throws IOException {

			String[] words = text.split("/");
			int letterSpeed = banner.getLetterSpeed();

			List<File> list = new ArrayList<>();
			File file;
			int totalCount = 1;

			// An empty word, as in A//B, still adds five held frames of the cleared label; text
			// that is only a slash gives no words and no frame_1.png, so reading it throws.
			for (String word : words) {

				for (int i = 0; i < word.length(); i++) {
					// Appends to whatever text the label already holds; the label is cleared only
					// after each word.
					textAnimo.setText(textAnimo.getText() + word.charAt(i));
					file = createFrame(totalCount++);
					list.add(file);
				}

				//Add deley
				for (int i = 0; i < 5; i++) {
					file = createFrame(totalCount++);
					list.add(file);
				}

				// Clearing after each word makes the next word start from an empty label.
				textAnimo.setText("");
			}



			File gif = new File(ANIMO_ANIMO_GIF);

			if (!gif.exists()) {
				gif.createNewFile();
			}

			ImageOutputStream output = new FileImageOutputStream(gif);
			// The first frame fixes the image type for the writer and is written before the loop,
			// which writes it again, so 14 frames give 15 images.
			BufferedImage first = ImageIO.read(new File(ANIMO_FOLDER + "frame_1.png"));
			GifSequenceWriter writer = new GifSequenceWriter(output, first.getType(), letterSpeed, false);

			writer.writeToSequence(first);

			for (File image : list) {
				BufferedImage next = ImageIO.read(image);
				writer.writeToSequence(next);
			}

			writer.close();
			output.close();
		}

		public ImageIcon animoTextIcon;

	}


}
