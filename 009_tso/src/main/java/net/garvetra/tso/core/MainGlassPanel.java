/*
 * Acts as the glass pane that takes every mouse and key event for the window and routes it itself.
 * Mouse events go from the process methods into redispatchMouseEvent. There findPeer picks the
 * target, and the instance fields track hover, press, drag and click state before converted copies
 * are dispatched. Key events go through the inner focus manager, which the constructor installs as
 * the global one. That manager sends typed, navigation and barcode input to the component that
 * findKeyListener chooses. Clicks are built on release instead of being taken from the system.
 */
package net.garvetra.tso.core;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.DefaultKeyboardFocusManager;
import java.awt.HeadlessException;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

import net.garvetra.tso.Main;
import net.garvetra.tso.ui.AppScreen;
import net.garvetra.tso.ui.components.MessageBox;
import net.garvetra.tso.ui.components.MouseInterceptor;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.TsoPopupPanel;
import net.garvetra.tso.ui.components.UiPopupBox;
import net.garvetra.tso.ui.events.EscapeKeyListener;
import net.garvetra.tso.ui.events.KeyboardListener;
import net.garvetra.tso.ui.events.NavKeyListener;
import net.garvetra.tso.ui.events.TabKeyListener;

public class MainGlassPanel extends JComponent {
	private static final long serialVersionUID = 1L;

	/**
	 * dragCapturer receives the drag and release events for the current press. overComponent is
	 * the component that last got MOUSE_ENTERED. unluckyComponent is a pressed component lying
	 * under a MouseInterceptor; it still gets the release unless the pointer moves too far.
	 */
	private Component dragCapturer, overComponent, unluckyComponent;
	private Point dragStart;

	/**
	 * Compared with the squared distance from the press point: a 3-pixel move (9) still counts as
	 * a click, while a 4-pixel move (16) does not.
	 */
	static public int DRAG_PROXIMITY = 10;
	/**
	 * Set to the current time in milliseconds on each press dispatched to a component.
	 */
	public static long lastClickTime = 0;

	/**
	 * Count and time of consecutive presses in the bottom-right service area; see the
	 * MOUSE_PRESSED branch.
	 */
	private int tapCounter = 0;
	private long lastServiceTap;

	private static final int WIN_MOVE_MASK = 10;

	private JRootPane root;
	private InactivityTimer inactivityTimer;

	public MainGlassPanel(JRootPane root) {
		this.root = root;
		// Enabling these masks makes the process methods below receive input without any listener
		// being added.
		enableEvents(AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK
				| AWTEvent.MOUSE_WHEEL_EVENT_MASK);
		inactivityTimer = Main.findService(InactivityTimer.class);
		// Replaces the focus manager for the whole application, so from here on every key event
		// passes through AppKeyFocusManager.dispatchKeyEvent.
		KeyboardFocusManager.setCurrentKeyboardFocusManager(new AppKeyFocusManager());
	}

	protected void processMouseEvent(MouseEvent e) {
		// Any mouse input counts as activity for the inactivity timer, including events that are
		// then dropped.
		inactivityTimer.userActivity();
		if (e.getID() == MouseEvent.MOUSE_PRESSED | e.getID() == MouseEvent.MOUSE_RELEASED
				| e.getID() == MouseEvent.MOUSE_CLICKED) {
			// Presses, releases and clicks of any button other than the left one are dropped.
			if (e.getButton() != MouseEvent.BUTTON1) {
				return;
			}
		}
		// handleMouseMove builds enter and exit events from the peer under the pointer, so the
		// system ones are not forwarded. System clicks do reach redispatchMouseEvent, but no
		// branch there handles them.
		if (e.getID() != MouseEvent.MOUSE_ENTERED && e.getID() != MouseEvent.MOUSE_EXITED) {
			redispatchMouseEvent(e);
		}
	}

	@Override
	protected void processMouseWheelEvent(MouseWheelEvent e) {
		inactivityTimer.userActivity();
		redispatchMouseEvent(e);
	}

	protected void processMouseMotionEvent(MouseEvent e) {
		inactivityTimer.userActivity();
		// Drags without the left button held are dropped, which matches the left-only rule for
		// presses.
		if (e.getID() == MouseEvent.MOUSE_DRAGGED && (e.getModifiersEx() & InputEvent.BUTTON1_DOWN_MASK) == 0) {
			return;
		}
		redispatchMouseEvent(e);
	}

	/**
	 * When the component under the pointer changes, the old one gets MOUSE_EXITED and the new one
	 * MOUSE_ENTERED. During a drag no MOUSE_MOVED is sent, because the drag goes to dragCapturer
	 * instead.
	 */
	private void handleMouseMove(Component peer, MouseEvent e, boolean dragging) {
		if (overComponent != peer) {
			if (overComponent != null) {
				Point localPoint = new Point(e.getLocationOnScreen());
				SwingUtilities.convertPointFromScreen(localPoint, overComponent);
				overComponent.dispatchEvent(convert(e, overComponent, MouseEvent.MOUSE_EXITED));
				overComponent = null;
			}
			if (peer != null) {
				Point localPoint = new Point(e.getLocationOnScreen());
				SwingUtilities.convertPointFromScreen(localPoint, peer);
				peer.dispatchEvent(convert(e, peer, MouseEvent.MOUSE_ENTERED));
				overComponent = peer;
			}
		}
		if (!dragging && overComponent != null) {
			overComponent.dispatchEvent(convert(e, overComponent, MouseEvent.MOUSE_MOVED));
		}
	}

	/**
	 * Walks up the parent chain and returns the first MouseInterceptor, counting the component
	 * itself, or null once the top is reached.
	 */
	private Component findInterceptor(Component from) {
		if (from instanceof MouseInterceptor) {
			return from;
		} else {
			return from.getParent() == null ? null : findInterceptor(from.getParent());
		}
	}

	/**
	 * Builds local coordinates from the screen location, so the coordinate space of the source
	 * event does not matter; time, modifiers, click count and button are kept.
	 */
	private MouseEvent convert(MouseEvent e, Component to, int newId) {
		Point localPoint = new Point(e.getLocationOnScreen());
		SwingUtilities.convertPointFromScreen(localPoint, to);
		return new MouseEvent(to, newId, e.getWhen(), e.getModifiers(), localPoint.x, localPoint.y, e.getXOnScreen(),
				e.getYOnScreen(), e.getClickCount(), e.isPopupTrigger(), e.getButton());
	}

	/**
	 * Same conversion, also keeping the wheel's scroll type, amount and rotation.
	 */
	private MouseWheelEvent convert(MouseWheelEvent e, Component to, int newId) {
		Point localPoint = new Point(e.getLocationOnScreen());
		SwingUtilities.convertPointFromScreen(localPoint, to);
		return new MouseWheelEvent(to, newId, e.getWhen(), e.getModifiers(), localPoint.x, localPoint.y, e.getXOnScreen(),
				e.getYOnScreen(), e.getClickCount(), e.isPopupTrigger(), e.getScrollType(), e.getScrollAmount(),
				e.getWheelRotation(), e.getPreciseWheelRotation());
	}

	private void redispatchMouseEvent(MouseEvent e) {
		// Only a press may hide a popup inside findPeer, so the flag is true just for
		// MOUSE_PRESSED.
		Component peer = findPeer(e.getPoint(), e.getID() == MouseEvent.MOUSE_PRESSED);
		if (e.getID() == MouseEvent.MOUSE_DRAGGED) {
			handleMouseMove(peer, e, true);

			// moved too far from the press point: cancel the press on the component below the interceptor
			if (unluckyComponent != null && dragStart.distanceSq(e.getPoint()) > DRAG_PROXIMITY) {
				// The exit and release carry coordinates far outside the component, so it sees the
				// pointer leave before its press ends. Clearing unluckyComponent means the later
				// release reaches only the interceptor.
				unluckyComponent
						.dispatchEvent(new MouseEvent(unluckyComponent, MouseEvent.MOUSE_EXITED, e.getWhen(), e.getModifiers(),
								Short.MAX_VALUE, Short.MAX_VALUE, Short.MAX_VALUE, Short.MAX_VALUE, e.getClickCount(),
								e.isPopupTrigger(), e.getButton()));
				unluckyComponent
						.dispatchEvent(new MouseEvent(unluckyComponent, MouseEvent.MOUSE_RELEASED, e.getWhen(), e.getModifiers(),
								Short.MAX_VALUE, Short.MAX_VALUE, Short.MAX_VALUE, Short.MAX_VALUE, e.getClickCount(),
								e.isPopupTrigger(), e.getButton()));
				unluckyComponent = null;
			}

			// A drag whose press found no peer has no capturer and is dropped.
			if (dragCapturer == null) {
				return;
			} else {
				dragCapturer.dispatchEvent(convert(e, dragCapturer, e.getID()));
			}
		} else if (e.getID() == MouseEvent.MOUSE_MOVED) {
			handleMouseMove(peer, e, false);
		} else if (e.getID() == MouseEvent.MOUSE_PRESSED) {
			Main.logger.debug("Screen click {}", peer);
			if (peer != null) {
				dragStart = e.getPoint();
				// With an interceptor above the peer, both get the press, the interceptor first.
				// The interceptor captures the drag, and the peer is kept as unluckyComponent
				// until the release or a long drag.
				Component interceptor = findInterceptor(peer);
				if (interceptor != null && interceptor != peer) {
					dragCapturer = interceptor;
					unluckyComponent = peer;
					lastClickTime = System.currentTimeMillis();
					System.err.println("interceptor.dispatchEvent " + lastClickTime);
					interceptor.dispatchEvent(convert(e, interceptor, e.getID()));
				} else {
					dragCapturer = peer;
					unluckyComponent = null;
				}
				lastClickTime = System.currentTimeMillis();
				System.err.println("peer.dispatchEvent " + lastClickTime);
				peer.dispatchEvent(convert(e, peer, e.getID()));

				// Finds the enclosing AppScreen; only screens that implement ServiceMenuListener
				// have a service area.
				Component screen = peer;
				while (screen != null && !(screen instanceof AppScreen)) {
					screen = screen.getParent();
				}

				// The service area is the 250 by 250 square at the bottom-right of this panel. The
				// first tap sets the count to 1, and each later tap within 500 ms of the previous
				// one adds one. So the fifth quick tap reaches 5 and opens the menu, as does each
				// further quick tap. A tap after a longer pause resets the count to 0 without
				// counting itself, so the next tap starts again at 1.
				if (screen instanceof MainFrame.ServiceMenuListener && e.getX() > getWidth() - 250
						&& e.getY() > getHeight() - 250) {
					if (lastServiceTap > 0) {
						if (System.currentTimeMillis() - lastServiceTap < 500) {
							tapCounter++;
							lastServiceTap = System.currentTimeMillis();
							Main.logger.debug("Service access area tap #{}", tapCounter);
							if (tapCounter >= 5) {
								((MainFrame.ServiceMenuListener) screen).enterServiceMenu();
							}
						} else {
							tapCounter = 0;
							lastServiceTap = 0;
						}
					} else {
						tapCounter = 1;
						lastServiceTap = System.currentTimeMillis();
					}
				} else {
					tapCounter = 0;
					lastServiceTap = 0;
				}
			}
		} else if (e.getID() == MouseEvent.MOUSE_RELEASED) {
			// Both the capturer and any remembered unlucky component get the release. The click
			// goes to the unlucky component if it is still set, otherwise to the capturer. With no
			// capture it goes to the peer under the pointer.
			Component clickExpecter = peer;
			if (dragCapturer != null) {
				if (unluckyComponent != null) {
					dragCapturer.dispatchEvent(convert(e, dragCapturer, e.getID()));
					unluckyComponent.dispatchEvent(convert(e, unluckyComponent, e.getID()));
					clickExpecter = unluckyComponent;
					unluckyComponent = null;
				} else {

					dragCapturer.dispatchEvent(convert(e, dragCapturer, e.getID()));
					clickExpecter = dragCapturer;
				}
				dragCapturer = null;
			}
			// A click is sent only when the release lies within DRAG_PROXIMITY of the press,
			// compared as a squared distance. It always carries click count 1.
			if (clickExpecter != null && (dragStart == null || dragStart.distanceSq(e.getPoint()) < DRAG_PROXIMITY)) {
				Point clickPoint = new Point(e.getLocationOnScreen());
				SwingUtilities.convertPointFromScreen(clickPoint, clickExpecter);
				clickExpecter.dispatchEvent(new MouseEvent(clickExpecter, MouseEvent.MOUSE_CLICKED, e.getWhen(),
						e.getModifiers(), clickPoint.x, clickPoint.y, 1, false));
			}
		} else if (e.getID() == MouseWheelEvent.MOUSE_WHEEL) {
			// Wheel events go straight to the peer under the pointer, not to the drag capturer.
			if (peer != null) {
				peer.dispatchEvent(convert((MouseWheelEvent) e, peer, e.getID()));
			}
		}
	}

	/**
	 * Scans the layered pane's visible children in non-negative layers, from the highest index
	 * down. A child at or above MODAL_LAYER wins outright, wherever the point is. Otherwise the
	 * child containing the point with the highest layer wins. A child at or above PALETTE_LAYER
	 * counts as a modal panel: when one exists and no pane was chosen, the result is null and the
	 * event is swallowed.
	 */
	private Component findPeer(Point pt, boolean click) {
		Integer layerIndex = null;
		Component layerPane = null;
		Component modalPanel = null;
		for (int i = root.getLayeredPane().getComponentCount() - 1; i >= 0; i--) {
			Component pane = root.getLayeredPane().getComponent(i);
			if (pane.isVisible()) {
				int layer = root.getLayeredPane().getLayer(pane);
				if (layer >= 0) {
					if (layer >= JLayeredPane.PALETTE_LAYER) {
						modalPanel = pane;
					}
					if (layer >= JLayeredPane.MODAL_LAYER) {
						layerPane = pane;
						layerIndex = layer;
						break;
					} else {
						java.awt.Rectangle bounds = pane.getBounds();
						if (bounds.contains(pt)) {
							if (layerPane == null || layer > layerIndex) {
								layerPane = pane;
								layerIndex = layer;
							}
						}
					}
				}
			}
		}
		// For popups whose scheme id starts with either prefix, a point outside the popup drops
		// the chosen pane, even when another pane contains the point.
		if (modalPanel instanceof TsoPopupPanel) {
			if (((TsoPopupPanel) modalPanel).getScheme().getId().startsWith("popup.modal.skus")
					|| ((TsoPopupPanel) modalPanel).getScheme().getId().startsWith("popup.price_keypad")) {
				if (!modalPanel.getBounds().contains(pt)) {
					// outside modal panel
					layerPane = null;
				}
			}
		}
		if (modalPanel != null) {
			if (layerPane == null) {
				// A press outside a popup that hides on outside clicks hides the popup and repeats
				// the search, so the same press reaches whatever lies beneath. Each pass hides one
				// visible pane, so the recursion ends.
				if (click && modalPanel instanceof TsoPopupPanel && ((TsoPopupPanel) modalPanel).isHideOnOutClick()) {
					modalPanel.setVisible(false);
					return findPeer(pt, click);
				} else
					return null;
			} else {
				// The point is shifted by the pane's position because getDeepestComponentAt takes
				// coordinates in the pane's own space.
				return SwingUtilities.getDeepestComponentAt(layerPane, pt.x - layerPane.getX(), pt.y - layerPane.getY());
			}
		} else if (layerPane != null) {
			return SwingUtilities.getDeepestComponentAt(layerPane, pt.x - layerPane.getX(), pt.y - layerPane.getY());
		} else {
			// With no pane hit, the content pane is searched with the point unshifted.
			return SwingUtilities.getDeepestComponentAt(root.getContentPane(), pt.x, pt.y);
		}
	}

	/**
	 * Picks the receiver for key input. The current UiPopupBox window comes first. Next is the
	 * visible KeyListener child with the highest non-negative layer, and last the current screen.
	 * Among equal layers the higher index wins, because the scan runs downward and the comparison
	 * is strict.
	 */
	private Component findKeyListener() {
		if (UiPopupBox.getCurrentWindow() != null) {
			return UiPopupBox.getCurrentWindow();
		}

		JLayeredPane layers = Main.mainFrame.getLayeredPane();
		Component top = null;
		int topLayer = -1;
		for (int i = layers.getComponentCount() - 1; i >= 0; i--) {
			Component pane = layers.getComponent(i);
			if (pane.isVisible()) {
				int layer = layers.getLayer(pane);
				if (layer >= 0) {
					if (layer > topLayer && pane instanceof KeyListener) {
						topLayer = layer;
						top = pane;
					}
				}
			}
		}
		if (top == null) {
			top = MainFrame.getInstance().getCurrentScreen();
		}
		return top;
	}

	/**
	 * Registered as a service, so barcodes pushed through BarcodeSystemPush and keyboard input
	 * reach the same receiver.
	 */
	private class AppKeyFocusManager extends DefaultKeyboardFocusManager implements BarcodeSystemPush {

		PosConfiguration config;

		public AppKeyFocusManager() {
			Main.registerService(this);
			config = Main.findService(PosConfiguration.class);
		}

		@Override
		public void barcodeRead(String barcode) {
			// Empty or null barcodes do nothing. Otherwise, on the event dispatch thread, each
			// character goes to the receiver, followed by enter unless the receiver is a message
			// box.
			if (barcode == null || barcode.isEmpty())
				return;

			SwingUtilities.invokeLater(() -> {
				Component top = findKeyListener();
				if (top instanceof KeyboardListener) {
					for (int i = 0; i < barcode.length(); ++i) {
						Main.logger.debug("symbol " + barcode.charAt(i));
						((KeyboardListener) top).onCharacterTyped(barcode.charAt(i));
					}
					if (!(top instanceof MessageBox)) {
						((KeyboardListener) top).onEnterPressed();
					}
				}
			});
		}

		public boolean dispatchKeyEvent(KeyEvent e) {
			// Typed characters are always consumed, even with no receiver or one that ignores
			// them.
			if (e.getID() == KeyEvent.KEY_TYPED) {
				Component top = findKeyListener();
				if (top != null) {
					if (e.getKeyChar() == '\b') {
						if (top instanceof KeyboardListener) {
							((KeyboardListener) top).onBackspace();
						}
					} else if (e.getKeyChar() == '\n') {
						if (top instanceof KeyboardListener && !(top instanceof MessageBox)) {
							// Enter is forwarded only when the configuration reports self-service
							// mode.
							if (config.isYourselfService()) {
								((KeyboardListener) top).onEnterPressed();
							}
						}
					} else if (e.getKeyChar() == 27) {
						// Character 27 closes the visible popup if there is one, either by hiding
						// a panel or by ending a popup box's modal run with null. Only when no
						// popup is shown does the receiver's escape handler run.
						Object popup = MainFrame.getInstance().getVisiblePopup();
						if (popup != null) {
							if (popup instanceof TsoPanel) {
								((TsoPanel) popup).setVisible(false);
							} else if (popup instanceof UiPopupBox) {
								((UiPopupBox) popup).endModal(null);
							}
						} else {
							if (top instanceof EscapeKeyListener) {
								((EscapeKeyListener) top).onEscapePressed();
							}
						}
					} else if (e.getKeyChar() == 9) {
						// Character 9 goes to the visible popup when that popup is a
						// TabKeyListener, otherwise to the receiver, together with the shift
						// state.
						Object popup = MainFrame.getInstance().getVisiblePopup();
						if (popup != null && popup instanceof TabKeyListener) {
							((TabKeyListener) popup).onTabPressed(e.isShiftDown());
						} else if (top instanceof TabKeyListener) {
							((TabKeyListener) top).onTabPressed(e.isShiftDown());
						}
					} else if (e.getKeyChar() == 22 && (e.getModifiers() & KeyEvent.CTRL_MASK) != 0) {
						// Character 22 with Ctrl held feeds the clipboard text to the receiver one
						// character at a time, then enter unless the receiver is a message box;
						// read failures are only logged.
						if (top instanceof KeyboardListener) {
							try {
								String text = (String) Toolkit.getDefaultToolkit().getSystemClipboard()
										.getData(DataFlavor.stringFlavor);
								if (text != null) {
									for (int i = 0; i < text.length(); ++i) {
										((KeyboardListener) top).onCharacterTyped(text.charAt(i));
									}
									if (!(top instanceof MessageBox)) {
										((KeyboardListener) top).onEnterPressed();
									}
								}
							} catch (HeadlessException | UnsupportedFlavorException | IOException ex) {
								Main.logger.error("1 error {}", ex);
							}
						}
					} else {
						if (top instanceof KeyboardListener) {
							((KeyboardListener) top).onCharacterTyped(e.getKeyChar());
						}
					}
				}
				return true;
			} else if (e.getID() == KeyEvent.KEY_PRESSED) {
				// Ctrl and Alt held together with up or down move the main frame 50 pixels
				// vertically. Only these two modifier bits are compared, so other held modifiers
				// do not block this.
				if ((e.getKeyCode() == KeyEvent.VK_UP || e.getKeyCode() == KeyEvent.VK_DOWN)
						&& (e.getModifiers() & (KeyEvent.ALT_MASK + KeyEvent.CTRL_MASK)) == (KeyEvent.ALT_MASK
								+ KeyEvent.CTRL_MASK)) {
					Rectangle win = MainFrame.getInstance().getBounds();
					switch (e.getKeyCode()) {
					case KeyEvent.VK_UP:
						win.y -= 50;
						break;
					case KeyEvent.VK_DOWN:
						win.y += 50;
						break;
					}
					MainFrame.getInstance().setBounds(win);
				} else if (e.getKeyCode() == KeyEvent.VK_F8) {
					// F8 types a fixed four-character sequence into the receiver; if the receiver
					// is not a KeyboardListener, the key gets default handling.
					Component top = findKeyListener();
					if (top instanceof KeyboardListener) {
						((KeyboardListener) top).onCharacterTyped('<');
						((KeyboardListener) top).onCharacterTyped('G');
						((KeyboardListener) top).onCharacterTyped('S');
						((KeyboardListener) top).onCharacterTyped('>');
					} else {
						return super.dispatchKeyEvent(e);
					}
				} else {
					// Arrow keys go to a visible popup that is a NavKeyListener, otherwise to the
					// receiver. Any other key falls back to default handling. With no receiver at
					// all, the press is consumed.
					Component top = findKeyListener();
					if (top != null) {
						Object popup = MainFrame.getInstance().getVisiblePopup();
						if (popup != null && popup instanceof NavKeyListener) {
							top = (Component) popup;
						}
						switch (e.getKeyCode()) {
						case KeyEvent.VK_LEFT:
							if (top instanceof NavKeyListener) {
								((NavKeyListener) top).onNavigate(NavKeyListener.Direction.left);
							}
							break;
						case KeyEvent.VK_RIGHT:
							if (top instanceof NavKeyListener) {
								((NavKeyListener) top).onNavigate(NavKeyListener.Direction.right);
							}
							break;
						case KeyEvent.VK_UP:
							if (top instanceof NavKeyListener) {
								((NavKeyListener) top).onNavigate(NavKeyListener.Direction.up);
							}
							break;
						case KeyEvent.VK_DOWN:
							if (top instanceof NavKeyListener) {
								((NavKeyListener) top).onNavigate(NavKeyListener.Direction.down);
							}
							break;
						default:
							return super.dispatchKeyEvent(e);
						}
					}
				}
				return true;
			} else if (super.dispatchKeyEvent(e)) {
				return true;
			}
			return false;
		}
	}
}
