/*
 * Implements a glass pane that takes all mouse input over the root pane and hands it on to the
 * component that should get it. Each event finds its target through findPeer, which honours
 * visible layered-pane panels, and is rebuilt for that target with convert before it is
 * dispatched. The fields dragCapturer, unluckyComponent and dragStart are set on a press and used
 * up on the following drags and release. From these the pane produces enter/exit events, drag
 * capture by MouseInterceptor ancestors, and its own click events. A custom keyboard focus manager
 * sends typed keys, arrow keys, pastes and barcode scans to the topmost key-listening layer or to
 * the current screen.
 */
package net.garvetra.tso.core;

import java.awt.Component;
import java.awt.Container;
import java.awt.DefaultKeyboardFocusManager;
import java.awt.HeadlessException;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.IOException;
import java.util.LinkedHashMap;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

import net.garvetra.tso.Main;
import net.garvetra.tso.ui.AppScreen;
import net.garvetra.tso.ui.components.MouseInterceptor;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.TsoPopupPanel;
import net.garvetra.tso.ui.components.UiCompositePanel;
import net.garvetra.tso.ui.components.UiPopupBox;
import net.garvetra.tso.ui.events.EscapeKeyListener;
import net.garvetra.tso.ui.events.KeyboardListener;
import net.garvetra.tso.ui.events.NavKeyListener;
import net.garvetra.tso.ui.events.TabKeyListener;

public class MainGlassPanel extends JComponent {
    /**
     * Gets the drags and the release after a press: the nearest MouseInterceptor ancestor of the
     * pressed component, or the pressed component itself; cleared on release.
     */
    private Component dragCapturer;
    /**
     * Component the pointer was last reported over, so handleMouseMove can send it MOUSE_EXITED
     * when the pointer leaves.
     */
    private Component overComponent;
    /**
     * Pressed component that sits under a different interceptor; it still gets the release unless
     * a drag past DRAG_PROXIMITY cancels its press first.
     */
    private Component unluckyComponent;
    private Point dragStart;
    /**
     * Compared with the squared distance from dragStart, so 10 allows about 3.16 pixels: a move of
     * 3 by 1 (squared distance 10) still counts as a click, but 3 by 2 (13) is a drag.
     */
    public static int DRAG_PROXIMITY=10;
    private int tapCounter=0;
    private long lastServiceTap;
    private LinkedHashMap<UiCompositePanel,Rectangle> popupPanels= new LinkedHashMap<UiCompositePanel,Rectangle>();
    private JRootPane root;
    private InactivityTimer inactivityTimer;
    public MainGlassPanel(JRootPane root) {
        this.root=root;
        // Enabling these masks makes the process*Event methods run without any listeners being
        // registered, so the pane receives input before the components beneath it.
        enableEvents(KeyEvent.KEY_EVENT_MASK|MouseEvent.MOUSE_EVENT_MASK| MouseEvent.MOUSE_MOTION_EVENT_MASK|MouseWheelEvent.MOUSE_WHEEL_EVENT_MASK);
        inactivityTimer= Main.findService(InactivityTimer.class);
        // Replaces the focus manager for the whole application, so every key event goes through
        // AppKeyFocusManager.dispatchKeyEvent.
        KeyboardFocusManager.setCurrentKeyboardFocusManager(new AppKeyFocusManager());
    }
    protected void processMouseEvent(MouseEvent e) {
        inactivityTimer.userAcivity();
        // Only left-button presses, releases and clicks pass. Native CLICKED events still reach
        // doIt, but no branch there handles them; clicks are produced on release instead.
        if ((e.getID()==MouseEvent.MOUSE_PRESSED|e.getID()==MouseEvent.MOUSE_RELEASED|e.getID()==MouseEvent.MOUSE_CLICKED)) {
            if (e.getButton()!=1) {
                return;
            }
        } else if (e.getID()==MouseEvent.MOUSE_ENTERED | e.getID()==MouseEvent.MOUSE_EXITED) {
            // Enter/exit of the glass pane itself is dropped; handleMouseMove produces these
            // events for the inner components.
            return;
        }
        doIt(e);
    }
    protected void processMouseWheelEvent(MouseWheelEvent e) {
        inactivityTimer.userAcivity();
        doIt(e);
    }
    protected void processMouseMotionEvent( MouseEvent e) {
        inactivityTimer.userAcivity();
            // Drags without the left button held are ignored, which matches the left-button-only
            // filter on presses.
            if (e.getID()==MouseEvent.MOUSE_DRAGGED && (e.getModifiersEx()&MouseEvent.BUTTON1_DOWN_MASK)==0) {return;}
        doIt(e);
    }

    private void handleMouseMove(Component peer, MouseEvent e, boolean dragging) {
        // Enter/exit fire only when the component under the pointer changes. During a drag only
        // these are sent, because the drag itself goes to dragCapturer.
        if (overComponent!=peer) {
            if (overComponent!=null) {
                Point localPoint = new Point(e.getLocationOnScreen());
                SwingUtilities.convertPointFromScreen(localPoint, overComponent);
                overComponent.dispatchEvent(convert(e, overComponent, MouseEvent.MOUSE_EXITED));
            }
            if (peer!=null) {
                Point localPoint = new Point(e.getLocationOnScreen());
                SwingUtilities.convertPointFromScreen(localPoint, peer);
                peer.dispatchEvent(convert(e, peer, MouseEvent.MOUSE_ENTERED));
            }
            overComponent=peer;
        }
        if (!dragging && overComponent!=null) {
            overComponent.dispatchEvent(convert(e, overComponent, MouseEvent.MOUSE_MOVED));
        }
    }
    /**
     * Walks up from the component itself through its parents and returns the nearest
     * MouseInterceptor, or null once it passes the top of the hierarchy.
     */
    private Component findInterceptor(Component from) {
        if (from instanceof MouseInterceptor) {return from;}
        return from.getParent()==null?null:findInterceptor(from.getParent());
    }

    /**
     * Builds a new event owned by the target, with the position worked out again from screen
     * coordinates so it is local to that target. Time, modifiers, click count and button are
     * copied over.
     */
    private MouseEvent convert(MouseEvent e, Component to, int newId) {
        Point localPoint=new Point(e.getLocationOnScreen());
        SwingUtilities.convertPointFromScreen( localPoint, to);
        return new MouseEvent(to,newId, e.getWhen(), e.getModifiers(), localPoint.x, localPoint.y, e.getXOnScreen(),e.getYOnScreen(), e.getClickCount(),
                e.isPopupTrigger(), e.getButton());
    }
    private MouseWheelEvent convert(MouseWheelEvent e, Component to, int newId) {
        Point localPoint=new Point(e.getLocationOnScreen());
        SwingUtilities.convertPointFromScreen( localPoint, to);
        return new MouseWheelEvent(to,newId, e.getWhen(), e.getModifiers(), localPoint.x, localPoint.y,e.getXOnScreen(),e.getYOnScreen(), e.getClickCount(), e.isPopupTrigger(),
                e.getScrollType(), e.getScrollAmount(), e.getWheelRotation(), e.getPreciseWheelRotation());
    }

    private void doIt(MouseEvent e) {
        // The press flag lets findPeer hide a popup that closes on an outside click before it
        // picks the target.
        Component peer=findPeer(e.getPoint(), e.getID()==MouseEvent.MOUSE_PRESSED);
        if (e.getID()==MouseEvent.MOUSE_DRAGGED) {
            handleMouseMove(peer, e, true);
            if (unluckyComponent!=null) {
                // dragged too far: cancel the press on the component under the interceptor
                if (dragStart.distanceSq(e.getPoint()) > DRAG_PROXIMITY) {
                    unluckyComponent.dispatchEvent(new MouseEvent(unluckyComponent,
                            MouseEvent.MOUSE_EXITED,
                            e.getWhen(), e.getModifiers(),
                            Short.MAX_VALUE, Short.MAX_VALUE, Short.MAX_VALUE, Short.MAX_VALUE,
                            e.getClickCount(),
                            e.isPopupTrigger(), e.getButton()));
                    unluckyComponent.dispatchEvent(new MouseEvent(unluckyComponent,
                            MouseEvent.MOUSE_RELEASED,
                            e.getWhen(), e.getModifiers(),
                            Short.MAX_VALUE, Short.MAX_VALUE, Short.MAX_VALUE, Short.MAX_VALUE,
                            e.getClickCount(),
                            e.isPopupTrigger(), e.getButton()));
                    unluckyComponent=null;
                }
            }
            // With no earlier press on a component, drags go nowhere beyond the enter/exit
            // updates.
            if (dragCapturer==null) {return;}
            dragCapturer.dispatchEvent(convert(e, dragCapturer, e.getID()));
        } else if (e.getID()==MouseEvent.MOUSE_MOVED) {
            handleMouseMove(peer, e, false);
        } else if (e.getID()==MouseEvent.MOUSE_PRESSED) {
            if (peer != null) {
                dragStart=e.getPoint();
                // The interceptor gets the press before the peer does. The peer always gets it
                // too, so both can react.
                Component interceptor=findInterceptor(peer);
                if (interceptor!=null && interceptor!=peer) {
                    dragCapturer = interceptor;
                    unluckyComponent=peer;
                    interceptor.dispatchEvent(convert(e , interceptor, e.getID()));
                } else {
                    dragCapturer = peer;
                    unluckyComponent=null;
                }
                peer.dispatchEvent(convert(e, peer, e.getID()));
                // handle service menu
                Component screen=peer;
                while (screen!=null && !(screen instanceof AppScreen)) {screen=screen.getParent();}
                // The service gesture counts only on screens that accept it and only in the
                // 250×250 pixel bottom-right corner. Each tap must follow the one before within
                // 500 ms. A slow tap resets the count without starting a new one, so the next tap
                // becomes #1. From the tenth tap on, enterServiceMenu is called.
                if (screen instanceof MainFrame.ServiceMenuListener && e.getX()>getWidth()-250 && e.getY()> getHeight()-250) {
                    Main.logger.debug("Service access area tap");
                    if (lastServiceTap>0) {
                        long tapLength=System.currentTimeMillis()-lastServiceTap;
                        if (tapLength<500) {
                            tapCounter++;
                            lastServiceTap = System.currentTimeMillis();
                            Main.logger.debug("Service access area tap #{}", tapCounter);
                            if (tapCounter >= 10) {
                                ((MainFrame.ServiceMenuListener)screen).enterServiceMenu();
                            }
                        } else {
                            tapCounter=0;
                            lastServiceTap=0;
                        }
                    } else {
                        tapCounter=1;
                        lastServiceTap=System.currentTimeMillis();
                    }
                } else {
                    tapCounter = 0;
                    lastServiceTap = 0;
                }
            }
        } else if (e.getID()==MouseEvent.MOUSE_RELEASED) {
            // Without a capturer, the component now under the pointer is the click target. With
            // one, the click goes to the unlucky component if one is left, otherwise to the
            // capturer.
            Component clickExpecter=peer;
            if (dragCapturer!=null) {
                if (unluckyComponent!=null) {
                    dragCapturer.dispatchEvent(convert(e, dragCapturer, e.getID()));
                    unluckyComponent.dispatchEvent(convert(e, unluckyComponent, e.getID()));
                    clickExpecter=unluckyComponent;
                    unluckyComponent=null;
                } else {
                    dragCapturer.dispatchEvent(convert(e, dragCapturer, e.getID()));
                    clickExpecter=dragCapturer;
                }
                dragCapturer=null;
            }
            // A click is made only when the release lands within DRAG_PROXIMITY of the press
            // point. It always has a click count of 1.
            if (clickExpecter!=null && (dragStart==null||dragStart.distanceSq(e.getPoint())<DRAG_PROXIMITY)) {
                Point clickPoint=new Point(e.getLocationOnScreen());
                SwingUtilities.convertPointFromScreen(clickPoint, clickExpecter);
                clickExpecter.dispatchEvent(new MouseEvent(clickExpecter, MouseEvent.MOUSE_CLICKED, e.getWhen(),
                        e.getModifiers(), clickPoint.x, clickPoint.y, 1, false ));
            }
        } else if (e.getID()==MouseWheelEvent.MOUSE_WHEEL) {
            if (peer!=null) {
                peer.dispatchEvent(convert((MouseWheelEvent)e, peer, e.getID()));
            }
        }

    }

    /**
     * Scans the layered pane's children from the last index to the first. Only visible children on
     * layer 0 or above count, so the content pane at the frame-content layer is skipped. A panel
     * at MODAL_LAYER or higher wins wherever the point is. Otherwise the highest layer whose
     * bounds contain the point wins. Any visible panel at PALETTE_LAYER or higher blocks the
     * content pane.
     */
    private Component findPeer(Point pt, boolean click) {
        Integer layerIndex = null;
        Component layerPane=null, modalPanel=null;
        for (int i=root.getLayeredPane().getComponentCount()-1; i >= 0; i--) {
            Component pane=root.getLayeredPane().getComponent(i);
            if (pane.isVisible()) {
                int l = root.getLayeredPane().getLayer(pane);
                if (l >= 0) {
                    if (l>=JLayeredPane.PALETTE_LAYER) {
                        modalPanel=pane;
                    }
                    if (l >= JLayeredPane.MODAL_LAYER) {
                        layerPane = pane;
                        layerIndex = l;
                        break;
                    } else {
                        Rectangle r = pane.getBounds();
                        if (r.contains(pt) && (layerPane == null || l > layerIndex)) {
                            layerPane = pane;
                            layerIndex = l;
                        }
                    }
                }
            }
        }
        // A palette-or-higher panel that doesn't contain the point swallows the event and returns
        // null. On a press, though, a TsoPopupPanel set to hide on outside clicks is hidden. The
        // search then runs again, and the hidden panel is skipped.
        if (modalPanel!=null) {
            if (layerPane==null) {
                if (click && modalPanel instanceof TsoPopupPanel && ((TsoPopupPanel)modalPanel).isHideOnOutClick()) {
                    modalPanel.setVisible(false);
                    return findPeer(pt, click);
                }
                return null;
            } else {
                return SwingUtilities.getDeepestComponentAt(layerPane, pt.x-layerPane.getX(), pt.y-layerPane.getY());
            }
        } else {
            if (layerPane != null) {
                return SwingUtilities.getDeepestComponentAt(layerPane, pt.x - layerPane.getX(), pt.y - layerPane.getY());
            } else {
                // The point is used unchanged as a content-pane coordinate.
                return SwingUtilities.getDeepestComponentAt(root.getContentPane(), pt.x, pt.y);
            }
        }
    }
    private void redispatchMouseEvent(MouseEvent e) {
        MouseEvent newEvent;
        Container container = root.getContentPane();
        Point containerPoint = SwingUtilities.convertPoint(this,
                e.getPoint(),
                root.getContentPane());
        Component component =
                SwingUtilities.getDeepestComponentAt(container,
                        containerPoint.x,
                        containerPoint.y);

        if (component != null) {
            newEvent = SwingUtilities.convertMouseEvent(this, e, component);
            component.dispatchEvent(newEvent);
        }
    }
    /**
     * Registers itself as a service when it is created, so barcode pushes arrive through
     * barcodeRead.
     */
    private class AppKeyFocusManager extends DefaultKeyboardFocusManager implements BarcodeSystemPush{
        public AppKeyFocusManager() {
            Main.registerService(this);
        }
        /**
         * Scans can arrive off the event thread, so delivery is posted with invokeLater. The
         * target receives each character, then an Enter.
         */
        public void barcodeRead(final String barcode) {
            if (barcode==null||barcode.isEmpty()) {return;}
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    Component top = findKeyListener();
                    if (top instanceof KeyboardListener) {
                        for (int i = 0; i < barcode.length(); i++) {
                            ((KeyboardListener) top).onCharacterTyped(barcode.charAt(i));
                        }
                        ((KeyboardListener) top).onEnterPressed();
                    }
                }
            });
        }
        public boolean dispatchKeyEvent(KeyEvent e) {
            // Every KEY_TYPED event is consumed here, even when no target is found, so typed
            // characters never reach the default focus handling.
            if (e.getID()==KeyEvent.KEY_TYPED) {
                Component top = findKeyListener();
                if (top != null) {
                    if (e.getKeyChar()=='\b') {
                        if (top instanceof KeyboardListener) {
                            ((KeyboardListener) top).onBackspace();
                        }
                    } else if (e.getKeyChar()=='\n') {
                        if (top instanceof KeyboardListener) {
                            ((KeyboardListener) top).onEnterPressed();
                        }
                    } else if (e.getKeyChar()==KeyEvent.VK_ESCAPE) {
                        TsoPanel popup=MainFrame.getInstance().getVisiblePopup();
                        if (popup!=null) {
                            popup.setVisible(false);
                        } else if (top instanceof EscapeKeyListener) {
                            ((EscapeKeyListener) top).onEscapePressed();
                        }
                    } else if (e.getKeyChar()==KeyEvent.VK_TAB) {
                        if (top instanceof TabKeyListener) {
                            ((TabKeyListener) top).onTabPressed(e.isShiftDown());
                        }
                    } else if (e.getKeyChar()=='\u0016'&&(e.getModifiers()&KeyEvent.CTRL_MASK)!=0){
                        // Ctrl+V: paste clipboard text
                        if (top instanceof KeyboardListener) {
                            try {
                                // The pasted text is fed in character by character and then
                                // followed by Enter, the same as a barcode scan. A clipboard that
                                // can't be read, or that has no string flavor, is ignored without
                                // a message.
                                String text=(String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
                                if (text!=null) {
                                    for (int i = 0; i < text.length(); i++) {
                                        ((KeyboardListener) top).onCharacterTyped(text.charAt(i));
                                    }
                                    ((KeyboardListener) top).onEnterPressed();
                                }
                            } catch (HeadlessException | UnsupportedFlavorException | IOException ex) {
                            }
                        }
                    } else {
                        if (top instanceof KeyboardListener) {
                            ((KeyboardListener) top).onCharacterTyped(e.getKeyChar());
                        }
                    }
                }
                // Key presses other than the arrows go to default processing only when a target
                // exists. When there is no target, presses are consumed as well.
                return true;
            } else if (e.getID()==KeyEvent.KEY_PRESSED) {
                Component top = findKeyListener();
                if (top != null) {
                    if (e.getKeyCode()==KeyEvent.VK_RIGHT) {
                        if (top instanceof NavKeyListener) {
                            ((NavKeyListener) top).onNavigate(NavKeyListener.Direction.right);
                        }
                    } else if (e.getKeyCode() == KeyEvent.VK_LEFT) {
                        if (top instanceof NavKeyListener) {
                            ((NavKeyListener) top).onNavigate(NavKeyListener.Direction.left);
                        }
                    } else if (e.getKeyCode() == KeyEvent.VK_UP) {
                        if (top instanceof NavKeyListener) {
                            ((NavKeyListener) top).onNavigate(NavKeyListener.Direction.up);
                        }
                    } else if (e.getKeyCode() == KeyEvent.VK_DOWN) {
                        if (top instanceof NavKeyListener) {
                            ((NavKeyListener) top).onNavigate(NavKeyListener.Direction.down);
                        }
                    } else {
                        return super.dispatchKeyEvent(e);
                    }
                }
                return true;
            }
            // Key releases and all other event types get the default handling.
            return super.dispatchKeyEvent(e);
        }

    }
    /**
     * An open UiPopupBox window takes priority. After it comes the visible layer that implements
     * KeyListener with the highest index of 0 or above; on equal layers, the first found scanning
     * from the last child is kept. The fallback is the current screen.
     */
    private Component findKeyListener() {
        if (UiPopupBox.getCurrentWindow()!=null) {
            return UiPopupBox.getCurrentWindow();
        }
        JLayeredPane layers = Main.mainFrame.getLayeredPane();
        Component top=null;
        int topLayer=-1;
        for (int i=layers.getComponentCount()-1; i >= 0; i--) {
            Component pane=layers.getComponent(i);
            if (pane.isVisible()) {
                int l = layers.getLayer(pane);
                if (l >= 0 && l>topLayer && (pane instanceof KeyListener)) {
                    top =pane;
                    topLayer=l;
                }
            }
        }
        if (top==null) {
            top=MainFrame.getInstance().getCurrentScreen();
        }
        return top;
    }
}
