package net.garvetra.tso.ui.components;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import net.garvetra.tso.UiResources;
import net.garvetra.tso.config.jaxb.ui.UiHorizontalAlign;
import net.garvetra.tso.config.jaxb.ui.UiState;
import net.garvetra.tso.config.jaxb.ui.UiVerticalAlign;
import net.garvetra.tso.config.jaxb.ui.XmlFont;
import net.garvetra.tso.config.jaxb.ui.XmlLabel;
import net.garvetra.tso.ui.events.PageFlipEvent;
import net.garvetra.tso.ui.events.PageFlipListener;
import net.garvetra.tso.ui.model.PagingModel;
import net.garvetra.tso.ui.utils.UiUtils;

/**
 * Label that shows "1, 2, 3, ... 92, 93"
 *
 */
public class UiPageNumbersLabel extends UiLabel implements PageFlipListener {
	/**
	 * Shows page numbers separated by ", " and shortens the run with " ... " when the full list
	 * does not fit the content width.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Entry i holds the normal-face size of page i+1. The list length is the page count last
	 * measured.
	 */
	private List<Dimension> numbersDimensions = new ArrayList<Dimension>();	// Page numbers dimensions 
	private List<Dimension> boldNumbersDimensions = new ArrayList<Dimension>();	// Sizes for bold numbers
	private Dimension spaceSize = null;										// Space dimensions
	private Dimension ellipsisSize = null;									// Dimensions for ellipsis
	private int currentPage;												// Current page number
	
	/**
	 * Separator and gap texts. Their widths are measured once per recalculation and kept in
	 * spaceSize and ellipsisSize.
	 */
	private static final String SPACE = ", ";
	private static final String ELLIPSIS = " ... ";
	
	/**
	 * Creates UiPageNumbersLabel
	 * @param xmlScheme
	 */
	public UiPageNumbersLabel(XmlLabel xmlScheme) {
		super(xmlScheme);

		// Only a PagingModel sends page flips. Otherwise the lists stay empty until the first size
		// query measures zero pages.
		if (model != null && model instanceof PagingModel)
			((PagingModel)model).addPageFlipListener(this);
	}

	/**
	 * Event fired when page changes
	 * @param e
	 */
	@Override
	public void pageFlip(PageFlipEvent e) {
		// Reset cached sizes
		cachedMinSize = null;
		// Both cached sizes must be dropped so layout sees the new page count.
		cachedPrefSize = null;
		// Recalc if number of pages has changed
		if (e.getTotalPages() != numbersDimensions.size())
			recalcNumbersDimensions(e.getTotalPages());
		// currentPage is compared with 0-based list indices in createToken.
		currentPage = e.getNewPage();
		repaint();
	}

	/**
	 * Recalc dimensions of page numbers
	 * @param totalPages
	 */
	private void recalcNumbersDimensions(int totalPages) {
		// Without a font name nothing is measured and the previous sizes remain.
		if (xmlScheme.getFontName() == null)
			return;
		
		// The image only supplies a Graphics for font metrics. Its size does not matter.
		BufferedImage tmp = new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB);
		numbersDimensions.clear();
		boldNumbersDimensions.clear();
		Graphics g = tmp.getGraphics();
		try {
			g.setFont(UiResources.getFont(xmlScheme.getFontName()).getFace(UiState.normal).getFont());
			FontMetrics fm = g.getFontMetrics();
			for (int i=1; i<=totalPages; i++) {
				Rectangle2D r = fm.getStringBounds(Integer.toString(i), g);
				// Widths are truncated to whole pixels by the int cast.
				numbersDimensions.add(new Dimension((int)r.getWidth(), (int)r.getHeight()));
			}
			// Recalc dimensions for spaces and ellipsis
			spaceSize = fm.getStringBounds(SPACE, g).getBounds().getSize();
			// These are set even when totalPages is 0, so separator sizes exist before any page
			// flip.
			ellipsisSize = fm.getStringBounds(ELLIPSIS, g).getBounds().getSize();
			
			// Bold numbers
			g.setFont(UiResources.getFont(xmlScheme.getFontName()).getFace(UiState.armed).getFont());
			fm = g.getFontMetrics();
			// The current page is drawn in the armed face, so every number is measured again in
			// that face.
			for (int i=1; i<=totalPages; i++) {
				Rectangle2D r = fm.getStringBounds(Integer.toString(i), g);
				boldNumbersDimensions.add(new Dimension((int)r.getWidth(), (int)r.getHeight()));
			}
			
		} finally {
			// Disposes the temporary Graphics even if font lookup throws.
			g.dispose();
		}
	}

	/**
	 * Returns preferred size of component
	 * @return size
	 */
	@Override
	public Dimension getPreferredSize() {
		// Preferred width is every number joined by separators, e.g. three numbers 7 px wide with
		// a 6 px separator give 7+6+7+6+7 = 33, plus insets.
		if (cachedPrefSize != null)
			return cachedPrefSize;
		// A null spaceSize means nothing was measured yet. Measuring zero pages fills only the
		// separator sizes.
		if (spaceSize == null)
			// This is first call, calc dimensions for numbers
			recalcNumbersDimensions(0);

		Insets insets = new Insets(0, 0, 0, 0);
		// Insets come from the margins of the first background image.
		if (bgImages != null)
			insets = UiUtils.getImageMargins(bgImages[0]);
		
		// Calc sum of all numbers and spaces
		int w = 0;
		int h = 0;
		for (int i=0; i<numbersDimensions.size(); i++) {
			if (i>0)
				w += spaceSize.width;
			w += numbersDimensions.get(i).width;
			h = Math.max(h, numbersDimensions.get(i).height);
		}
		
		return cachedPrefSize = new Dimension(w + insets.left + insets.right, h + insets.top + insets.bottom);
	}

	/**
	 * Returns minimal size of component
	 * @return
	 */
	@Override
	public Dimension getMinimumSize() {
		if (cachedMinSize != null)
			return cachedMinSize;
		if (spaceSize == null)
			// This is first call, calc dimensions for numbers
			recalcNumbersDimensions(0);

		Insets insets = new Insets(0, 0, 0, 0);
		if (bgImages != null)
			insets = UiUtils.getImageMargins(bgImages[0]);
		
		if (ellipsisSize == null)
			return cachedMinSize = new Dimension(insets.left + insets.right, insets.top + insets.bottom);
		// With no pages the minimum is the ellipsis alone.
		if (numbersDimensions.isEmpty())
			// Numbers not was loaded
			return cachedMinSize = new Dimension(ellipsisSize.getSize().width + insets.left + insets.right, 
					ellipsisSize.getSize().height + insets.top + insets.bottom);
		
		// Up to three numbers cannot be shortened, so the minimum equals the preferred size.
		if (numbersDimensions.size() <= 3) {
			// dimensions as preferred
			int w = 0;
			int h = 0;
			for (int i=0; i<numbersDimensions.size(); i++) {
				if (i>0)
					w += spaceSize.width;
				w += numbersDimensions.get(i).width;
				h = Math.max(h, numbersDimensions.get(i).height);
			}
			return cachedMinSize = new Dimension(w + insets.left + insets.right, h + insets.top + insets.bottom);
		} 
		
		// Min size for ... 9, 10, ... 18
		int w = numbersDimensions.get(0).width + ellipsisSize.width*2
				+ numbersDimensions.get(numbersDimensions.size()-1).width*2;
		// The width above reserves the first number, two ellipses and twice the last number's
		// width as room for the middle numbers.
		int h = Math.max(numbersDimensions.get(0).height, numbersDimensions.get(numbersDimensions.size()-1).height);
		
		return cachedMinSize = new Dimension(w + insets.left + insets.right, h + insets.top + insets.bottom);
	}

	/**
	 * Draw background and page numbers
	 * @param g
	 */
	@Override
	protected void paintComponent(Graphics g) {
		// Without a scheme there is no font, so only default painting is done.
		if (xmlScheme == null) {
			super.paintComponent(g);
			return;
		}
		
		// Antialiasing applies to all the text drawn below.
		Graphics2D g2 = (Graphics2D)g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		XmlFont xmlFont = UiResources.getFont(xmlScheme.getFontName());
		Font normalFont = xmlFont.getFace(UiState.normal).getFont();
		Font boldFont = xmlFont.getFace(UiState.armed).getFont();

		// Calc available size
		Rectangle viewRect = UiUtils.getContentRect(this, insets);

		// Assume that all numbers can be shown
		int nTotalPages = numbersDimensions.size();
		// Uses normal-face widths only, including for the current page.
		int totalLength = 0;
		for (int i=0; i<nTotalPages; i++) {
			if (i>0)
				totalLength += spaceSize.width;
			totalLength += numbersDimensions.get(i).width;
		}

		// Create list of tokens
		// "1", ", ", "2", ", ", "3", " ... ", "17", ", ", "18" etc.
		List<DrawToken> tokens = new ArrayList<DrawToken>(nTotalPages*2);
		// Strictly less than the width, so an exact fit still takes the shortened form.
		if (totalLength < viewRect.width) {
			for (int i=0; i<nTotalPages; i++) {
				// All numbers can be shown
				if (i>0)
					tokens.add(createSpace());
				tokens.add(createToken(i));
			}
		} else {
			// Not enough room to show all numbers
			if (currentPage < 3) {
				// show 1, 2, 3, ... 18
				for (int i=0; i<=currentPage; i++) {
					if (i>0)
						tokens.add(createSpace());
					tokens.add(createToken(i));
				}
				if (currentPage < nTotalPages-1)
					tokens.add(createToken(nTotalPages-1));
				// Room left after the tokens so far and one reserved ellipsis. Extra numbers go
				// just before the last page.
				fillTokens(tokens, currentPage+1, nTotalPages-2, viewRect.width - (getTokensSize(tokens).width + ellipsisSize.width), tokens.size()-1);
			} else if (currentPage >= nTotalPages - 3) {
				// show 1... 15, 16, 17, 18
				tokens.add(createToken(0));
				// The first page comes straight before the last three. fillTokens inserts at index
				// 1, between them.
				tokens.add(createToken(nTotalPages-3));
				tokens.add(createSpace());
				tokens.add(createToken(nTotalPages-2));
				tokens.add(createSpace());
				tokens.add(createToken(nTotalPages-1));
				if (nTotalPages-4 < 1)
					tokens.add(1, createSpace());
				fillTokens(tokens, 1, nTotalPages-4, viewRect.width - (getTokensSize(tokens).width + ellipsisSize.width), 1);
			} else {
				// Current pos in center, show 1 ... 8, 9, 10 ... 18
				tokens.add(createToken(0));
				tokens.add(createToken(currentPage));
				// Add numbers before 9 
				int rest = (viewRect.width - numbersDimensions.get(0).width - numbersDimensions.get(nTotalPages-1).width - boldNumbersDimensions.get(currentPage).width)/2 - ellipsisSize.width;
				fillTokens(tokens, 1, currentPage-1, rest, 1);
				// Add last token
				tokens.add(createToken(nTotalPages-1));
				// Add numbers after 10
				rest = viewRect.width - getTokensSize(tokens).width - ellipsisSize.width;
				fillTokens(tokens, currentPage+1, nTotalPages-2, rest, tokens.size()-1);
			}
		}
		
		// The overall size is needed for alignment. Left and top alignment keep x and y at the content corner.
		Dimension totalSize = getTokensSize(tokens);
		
		// Calc draw position
		int x = viewRect.x;
		int y = viewRect.y;
		if (xmlScheme.getHorizontalAlign() == UiHorizontalAlign.right)
			x += viewRect.width - totalSize.width;
		else if (xmlScheme.getHorizontalAlign() == UiHorizontalAlign.center) 
			x += (viewRect.width - totalSize.width)/2;
		
		if (xmlScheme.getVerticalAlign() == UiVerticalAlign.bottom)
			y += viewRect.height - totalSize.height;
		else if (xmlScheme.getVerticalAlign() == UiVerticalAlign.center)
			y += (viewRect.height - totalSize.height)/2;

		// Draw tokens
		for (DrawToken t : tokens) {
			g.setFont(t.bold ? boldFont : normalFont);
			// drawString takes a baseline, so the ascent of the font just set is added to the top
			// y.
			g.drawString(t.text, x, y + g.getFontMetrics().getAscent());
			// Advances by the cached width, so drawing matches the measured layout.
			x += t.size.width;
		}
	}
	
	/**
	 * Fills tokens from left to right and from right to left
	 * @param tokens	List
	 * @param left		from page nbr
	 * @param right		to page nbr
	 * @param rest		Max available room
	 * @param pos		pos in list to insert tokens
	 */
	private void fillTokens(List<DrawToken> tokens, int left, int right, int rest, int pos) {
		// Adds numbers alternately from the left and right ends of [left, right]. Each costs one
		// separator plus its normal width, and the budget shrinks by that cost.
		boolean moveLeft = true;
		boolean addSpace = false;
		while (left <= right) {
			int w;
			// calc size of inserted item
			if (moveLeft)
				w = spaceSize.getSize().width + numbersDimensions.get(left).width;
			else
				w = spaceSize.getSize().width + numbersDimensions.get(right).width;

			// The first number that does not fit ends the run with one ellipsis at the gap.
			if (w >= rest) {
				// No room - add ellipsis
				tokens.add(pos, createEllipsis());
				break;
			} else if (left == right)
				// Add space between 9 and 10 in "... 17, 18, 19 .."
				addSpace = true;

			// Add token to list
			if (moveLeft) {
				// Left numbers are appended as ", N" and pos moves past them.
				tokens.add(pos++, createSpace());
				tokens.add(pos++, createToken(left));
				left++;
			} else {
				// Right numbers are inserted as "N, " in front of those added before, so pos stays
				// at the gap.
				tokens.add(pos, createSpace());
				tokens.add(pos, createToken(right));
				right--;
			}
			rest -= w;
			moveLeft = !moveLeft;
		}
		// When the two sides meet, this separator joins them, e.g. ", 4" + ", " + "6, " reads "4,
		// 6".
		if (addSpace)
			tokens.add(pos, createSpace());
	}
	
	/**
	 * Create token
	 * @param n	Page number (0-based)
	 * @return token
	 */
	private DrawToken createToken(int n) {
		// n is 0-based and the text is n+1. Only the current page gets the bold size and flag.
		return new DrawToken(Integer.toString(n+1), n==currentPage ? boldNumbersDimensions.get(n) : numbersDimensions.get(n), n==currentPage);
	}
	
	/**
	 * Create token with space
	 * @return Token
	 */
	private DrawToken createSpace() {
		// Tokens hold the cached Dimension itself, so changing a token's size would change the
		// cache.
		return new DrawToken(SPACE, spaceSize, false);
	}

	/**
	 * Create token with ellipsis
	 * @return Token
	 */
	private DrawToken createEllipsis() {
		return new DrawToken(ELLIPSIS, ellipsisSize, false);
	}

	/**
	 * Calc sizes of tokens
	 * @param tokens
	 * @return size
	 */
	private Dimension getTokensSize(List<DrawToken> tokens) {
		int w = 0;
		int h = 0;
		for (DrawToken t : tokens) {
			w += t.size.width;
			h = Math.max(h, t.size.height);
		}
		return new Dimension(w, h);
	}
	
	/**
	 * Drawing token
	 *
	 */
	private static class DrawToken {
		private String text;	// text to show
		private Dimension size; // sizes
		private boolean bold;   // bold font
		private DrawToken(String text, Dimension size, boolean bold) {
			this.text = text;
			this.size = size;
			this.bold = bold;
		}
		@Override
		public String toString() {
			return "'"+text+"'";
		}
	}
}
