/*
 * Builds a Swing panel from an XML scheme and also serves as the root of keyboard focus
 * navigation. init reads the scheme once to pick an opaque colour fill or a transparent nine-patch
 * image, to apply visibility, enabled state and border, and to follow a visibility model. Focus
 * lives in one static field shared by every instance, so any panel's changeFocus moves the single
 * highlight. Tab jumps between tab groups by depth-first search, arrow keys move inside the
 * current group by geometry or hand off to an enclosing FocusOwner, and Enter or a left click
 * fires action listeners.
 */
package net.garvetra.tso.ui.components;

import java.awt.AWTEvent;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.config.jaxb.ui.XmlPanel;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.core.PosConfiguration;
import net.garvetra.tso.ui.events.FocusOwner;
import net.garvetra.tso.ui.events.KeyboardListener;
import net.garvetra.tso.ui.events.NavKeyListener;
import net.garvetra.tso.ui.events.TabKeyListener;
import net.garvetra.tso.ui.model.UiModel;
import net.garvetra.tso.ui.model.UiVisibilityModel;
import net.garvetra.tso.ui.utils.CustomBordersFactory;
import net.garvetra.tso.ui.utils.UiUtils;

public class TsoPanel extends UiCompositePanel implements TabKeyListener, NavKeyListener, KeyboardListener {
    private static final long serialVersionUID = 1L;

    /**
     * Компонент текущего фокуса (может находиться в любой точке иерархии
     * компонентов)
     */
    protected static UiComponent currentFocus;

    /**
     * Фоновое изображение
     */
    protected BufferedImage backgroundImage;

    /**
     * Отступы фонового изображения
     */
    protected Insets bgMargins;

    /**
     * Set by init from scheme.getModel(); it stays null when the scheme names no model.
     */
    public UiModel model;

    /**
     * Becomes the command string of every ActionEvent fired from processMouseEvent and from
     * onEnterPressed when this panel has focus; it is null until setActionCommand is called.
     */
    protected String actionCommand;

    /**
     * A HashSet, so adding the same listener twice stores it once and the firing order is not
     * defined.
     */
    protected Set<ActionListener> clickListeners = new HashSet<ActionListener>();

    static PosConfiguration config = Main.findService(PosConfiguration.class);

    protected TsoPanel() {
        super();

        init();
    }

    public TsoPanel(XmlPanel aScheme) {
        super(aScheme);

        init();
    }

    /**
     * Maps uppercase light hex colours to dark replacements. It is filled once at class load and
     * only when the dark theme is on; otherwise it stays empty and every lookup falls back to the
     * default.
     */
    public static Map<String, Color> darkColors = new HashMap<>();
    static {
        if (PosConfiguration.isDarkTheme()) {
            darkColors.put("#FFFFFF", Color.decode("#443E3D"));
            darkColors.put("#E6E7E8", Color.decode("#413938"));
            darkColors.put("#F2F2F2", Color.decode("#413938"));
            darkColors.put("#EDEDED", Color.decode("#413938"));
            darkColors.put("#F8F8F8", Color.decode("#413938"));
            darkColors.put("#F4F4F4", Color.decode("#413938"));
            darkColors.put("#FAFBFA", Color.decode("#413938"));
            darkColors.put("#ECF1F5", Color.decode("#413938"));
        }
    }

    /**
     * Called from both constructors. Later steps override earlier ones: the model's visibility
     * replaces scheme.isVisible(), and a scheme border replaces the content-inset EmptyBorder.
     */
    private void init() {
        if (scheme != null && scheme.getBackground() != null && !scheme.getBackground().isEmpty()) {
            if (scheme.getBackground().startsWith("#")) {
                // The key is uppercased because the map keys are uppercase. In dark theme
                // "#ffffff" becomes "#FFFFFF" and yields #443E3D. Color.decode is evaluated before
                // getOrDefault runs, so a malformed hex value throws even when the key is mapped.
                setBackground(darkColors.getOrDefault(
                        scheme.getBackground().toUpperCase(),
                        Color.decode(scheme.getBackground())));
                setOpaque(true);
            } else {
                // Панель будет с фоновым изображением
                backgroundImage = UiResources.getInstance().loadImage(scheme.getBackground());
                // bgMargins later feed getMinimumSize and getPreferredSize, so they stop the panel
                // from shrinking below the image's fixed edges.
                bgMargins = UiUtils.getImageMargins(backgroundImage);

                // Unless noInsets is set, children are laid out inside the image's content area
                // through an empty border.
                if (!scheme.isNoInsets()) {
                    setBorder(new EmptyBorder(UiUtils.getContentInsets(backgroundImage)));
                }

                // Non-opaque, so paintComponent takes the image branch instead of the plain colour
                // fill.
                setOpaque(false);
            }
        } else {
            // Панель без фона
            setOpaque(false);
        }
        if (scheme != null) {
            setVisible(scheme.isVisible());
            setEnabled(scheme.isEnabled());
        }

        if (scheme != null && scheme.getModel() != null) {
            // Находим модель панели
            model = MainFrame.findModel(scheme.getModel());

            // Здесь панель следит за изменениями своей модели видимости
            if (model instanceof UiVisibilityModel) {
                model.addModelDataListener(e -> {
                    // Acts only when the change mask shares a bit with 7 and the model's
                    // visibility differs from the panel's, so repeated notifications do not
                    // trigger needless revalidation.
                    if ((e.getWhatChanged() & 7) != 0) {
                        // Если изменилось видимость
                        if (isVisible() != ((UiVisibilityModel) model).isVisible()) {
                            setVisible(((UiVisibilityModel) model).isVisible());
    
                            // После изменения видимости запускаем валидатор
                            revalidate();
                        }
                    }
                });
                // Initial sync, so the model's visibility wins over the value set from the scheme
                // a few lines above.
                setVisible(((UiVisibilityModel) model).isVisible());
            }
        }
        
        if(scheme != null && scheme.getBorder() != null) {
            // Replaces any EmptyBorder set from the image's content insets, so those insets are
            // lost when the scheme has both.
            setBorder(CustomBordersFactory.createBorder(scheme.getBorder()));
        }

        // Needed so processMouseEvent receives mouse events even when no MouseListener is
        // registered.
        enableEvents(AWTEvent.MOUSE_EVENT_MASK);
    }

    @Override
    protected void processMouseEvent(MouseEvent e) {
        super.processMouseEvent(e);

        // Only left-button clicks that no earlier handler consumed reach the click listeners; each
        // listener gets the same event with this panel as source.
        if (!e.isConsumed() && e.getID() == MouseEvent.MOUSE_CLICKED) {
            if (e.getButton() == MouseEvent.BUTTON1) {
                ActionEvent ae = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
                for (ActionListener l : clickListeners) {
                    l.actionPerformed(ae);
                }
            }
        }
    }

    public void setBackgroundImage(String bgBaseName) {
        setBackgroundImage(UiResources.getInstance().loadImage(bgBaseName));
    }

    /**
     * Reads scheme.isNoInsets() without a null check, so it relies on scheme being set; the new
     * image also resets bgMargins and the content-inset border.
     */
    public void setBackgroundImage(BufferedImage image) {
        backgroundImage = image;
        bgMargins = UiUtils.getImageMargins(backgroundImage);

        if (!scheme.isNoInsets()) {
            setBorder(new EmptyBorder(UiUtils.getContentInsets(backgroundImage)));
        }
        setOpaque(false);

        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {

        // Opaque panels, those with a colour background, are filled with getBackground();
        // otherwise only a set image leads to painting, and neither case calls
        // super.paintComponent.
        if (isOpaque()) {
            // Панель просто заливается фоновым цветом
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
        } else if (backgroundImage != null) {
            // An optional colour from getColorCode is painted under the image so its transparent
            // parts show that colour; getColorCode must not return null here.
            if (!scheme.getColorCode().isEmpty()) {
                g.setColor(Color.decode(scheme.getColorCode()));
                g.fillRect(0, 0, getWidth(), getHeight());
            }

            // Under the "window_background" image a white base is painted, or #443E3D when the
            // dark theme has filled darkColors.
            if ("window_background".equals(scheme.getBackground())) {
                g.setColor(darkColors.getOrDefault("#FFFFFF", Color.decode("#ffffff")));
                g.fillRect(0, 0, getWidth(), getHeight());
            }

            // The image is stretched over the whole panel as a nine-patch, keeping the edges that
            // bgMargins describes.
            UiUtils.drawNinePatchImage(g, new Rectangle(0, 0, getWidth(), getHeight()), backgroundImage);
        }
    }

    @Override
    protected void paintChildren(Graphics g) {
        super.paintChildren(g);

        // The focus frame is drawn after the children so it stays on top of them.
        if (isFocused()) {
            Rectangle focusRect;
            if (getBorder() != null) {
                Insets insets = getBorder().getBorderInsets(this);
                // With a border, the frame sits inside the border insets; the width is reduced by
                // one so the right edge line falls within the area.
                focusRect = new Rectangle(insets.left, insets.top,
                        getWidth() - insets.left - insets.right - 1, getHeight() - insets.top - insets.bottom);
            } else {
                // Without a border, the rectangle is inset by half the stroke width so the stroke
                // centred on it stays inside the panel. For example, tabWidth 4 on a 100x40 panel
                // gives (2,2,96,36).
                focusRect = new Rectangle(scheme.getTabWidth() / 2, scheme.getTabWidth() / 2,
                        getWidth() - scheme.getTabWidth(), getHeight() - scheme.getTabWidth());
            }

            Graphics2D g2 = (Graphics2D) g;
            // A dashed stroke of tabWidth thickness, 4 pixels on and 4 off, with round caps and
            // joins.
            g2.setStroke(
                    new BasicStroke(scheme.getTabWidth(), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1, new float[] { 4, 4 }, 0));
            g2.setColor(Color.BLACK);
            g2.draw(focusRect);
        }
    }

    @Override
    public Dimension getMinimumSize() {
        Dimension ms = super.getMinimumSize();
        if (bgMargins == null)
            return ms;

        // At least the margins plus one pixel, so the stretchable centre of the nine-patch is
        // never empty. For example, left 10 and right 12 give a minimum width of 23.
        return new Dimension(Math.max(ms.width, bgMargins.left + bgMargins.right + 1),
                Math.max(ms.height, bgMargins.top + bgMargins.bottom + 1));
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension ps = super.getPreferredSize();
        if (bgMargins == null)
            return ps;

        // Same bound as getMinimumSize, applied to the layout's preferred size.
        Dimension d = new Dimension(Math.max(ps.width, bgMargins.left + bgMargins.right + 1),
                Math.max(ps.height, bgMargins.top + bgMargins.bottom + 1));
        return d;
    }

    public void addClickListener(ActionListener l) {
        clickListeners.add(l);
    }

    public void removeClickListener(ActionListener l) {
        clickListeners.remove(l);
    }

    /**
     * Returns the set itself, so changes made through the result change clickListeners.
     */
    public Collection<ActionListener> getClickListeners() {
        return clickListeners;
    }

    public void setActionCommand(String actionCommand) {
        this.actionCommand = actionCommand;
    }

    public String getActionCommand() {
        return actionCommand;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Propagates only to direct children; nested TsoPanels pass the state further through
        // their own override.
        super.setEnabled(enabled);
        
        for(Component c : getComponents()) {
            c.setEnabled(enabled);
        }
    }
    
    // ********* FOCUS NAVIGATION ********

    @Override
    public void onTabPressed(boolean shift) {
        // shift reverses the direction. With no focus the search starts at this panel with no
        // group filter, which picks the first component that has any tab group.
        Main.logger.debug("tab pressed " + shift);

        UiComponent newFocus = null;
        if (currentFocus == null) {
            // Пытаемся найти любой достижимый компонент вглубь
            newFocus = findNextTabComponentDeep(this, null, !shift);
        } else {
            newFocus = findNextTabComponent(currentFocus, ((UiComponent) currentFocus).getScheme().getTabGroup(), !shift);
            // Nothing lies after the current group in that direction, so the search wraps around
            // from the top of this panel.
            if (newFocus == null) {
                newFocus = findNextTabComponentDeep(this, null, !shift);
            }
        }

        // Если компонент фокуса нашли - меняем
        changeFocus(newFocus);
    }

    public UiComponent getCurrentFocus() {
        return currentFocus;
    }

    /**
     * Clears the shared focus whatever component is passed in.
     */
    public void removeFocus(UiComponent component) {
        changeFocus(null);
    }

    public void changeFocus(UiComponent newFocus) {
        // Focusing the component that already has focus sends no onFocus callbacks.
        if (currentFocus == newFocus) {
            // Если фокус не меняется - выходим
            return;
        }

        // The old owner is told it lost focus before the new one is told it gained focus.
        if (currentFocus != null) {
            currentFocus.onFocus(false);
        }

        currentFocus = newFocus;
        if (currentFocus != null) {
            currentFocus.onFocus(true);
        }
    }

    protected void findGroupComponents(String tabGroup, List<UiComponent> groupComponents, UiComponent from) {
        // A hidden or disabled component excludes its whole subtree, so children of an invisible
        // container are never collected.
        if (!from.isVisible() || !from.isEnabled())
            return;

        // Collects in depth-first order every visible, enabled component whose tab group equals
        // tabGroup; a null tabGroup collects nothing.
        if (from.getScheme() != null && tabGroup != null && tabGroup.equals(from.getScheme().getTabGroup())) {
            groupComponents.add(from);
        }

        if (from instanceof Container) {
            // Глубоко ищем в контейнерах
            for (Component c : ((Container) from).getComponents()) {
                if (c instanceof UiComponent) {
                    findGroupComponents(tabGroup, groupComponents, (UiComponent) c);
                }
            }
        }
    }

    /**
     * Находит следующий (в том числе "глубоко" по потомкам) компонент после
     * указанного, принимающий фокус и не входящий в текущий tabGroup. <br>
     * Начинаем искать вглубь current, если не нашли - идем вдоль по тому
     * же уровню, начиная со следующего - вглубь. Постепенно повышая уровень
     * дерева, до самого верха=this.
     * 
     * @param current      текущий компонент
     * @param currentGroup текущая группа
     * @param forward      направление
     */
    private UiComponent findNextTabComponent(UiComponent current, String currentGroup, boolean forward) {
        // Пытаемся поискать глубоко (внутри себя)
        UiComponent result = findNextTabComponentDeep(current, currentGroup, forward);
        if (result != null) {
            return result;
        }

        // Climbs from current toward this. At each level it searches the siblings after current,
        // and each sibling's subtree, in the chosen direction.
        while (current != this) {
            Container parent = ((Component) current).getParent();
            // Stops at a parent that is not a UiComponent, because it cannot be searched as a
            // subtree.
            if (!(parent instanceof UiComponent)) {
                // Если родитель не UiComponent, то и потомка искать не будем
                break;
            }

            // Находим порядковый номер текущего компонента среди
            // его соседей по родителю
            int i = 0;
            for (; i < parent.getComponentCount(); i++) {
                // Backward order mirrors the index. With three children, i = 0, 1, 2 visits
                // children 2, 1, 0, and the match leaves i one past current's position in that
                // order.
                Component c = parent.getComponent(forward ? i : (parent.getComponentCount() - i - 1));
                if (c == current) {
                    // Нашли
                    i++;
                    break;
                }
            }

            // При неуспехе своего поиска пытаемся найти место для фокуса, начиная с
            // соседей, расположенных после текущего,
            // при этом искать рекурсивно каждого соседа-родителя
            for (; i < parent.getComponentCount(); i++) {
                Component c = parent.getComponent(forward ? i : (parent.getComponentCount() - i - 1));
                if (c instanceof UiComponent) {
                    result = findNextTabComponentDeep((UiComponent) c, currentGroup, forward);
                    if (result != null) {
                        return result;
                    }
                }
            }

            // Если не нашли - переходим на уровень выше
            current = (UiComponent) parent;
        }

        // Не нашли ничего
        return null;
    }

    /**
     * Находит доступный компонент для фокуса, пытаясь найти в самом компоненте или
     * глубже в потомках
     * 
     * @param from
     * @param currentGroup
     * @param forward
     */
    private UiComponent findNextTabComponentDeep(UiComponent from, String currentGroup, boolean forward) {
        if (from == null) {
            return null;
        }

        // Если компонент не видим или не активен - выходим
        if (!((Component) from).isVisible() || !((Component) from).isEnabled())
            return null;

        // Если группа не задана, подходит компонент из любой группы
        if (currentGroup == null) {
            // With no group filter, the first component that has any tab group is the answer.
            if (from != null && from.getScheme() != null && from.getScheme().getTabGroup() != null) {
                return from;
            }
        }

        // Если это компонент из другой группы, ок
        if (from != null && from.getScheme() != null && from.getScheme().getTabGroup() != null
                && !from.getScheme().getTabGroup().equals(currentGroup)) {
            return from;
        }

        // Это компонент из той же самой группы или без группы, будем искать вглубь
        if (from instanceof Container) {
            // Children are tried first-to-last going forward and last-to-first going backward, and
            // the first match deep in the tree wins.
            for (int i = 0; i < ((Container) from).getComponentCount(); i++) {
                Component c = ((Container) from).getComponent(forward ? i : (((Container) from).getComponentCount() - i - 1));
                if (c instanceof UiComponent) {
                    UiComponent found = findNextTabComponentDeep((UiComponent) c, currentGroup, forward);
                    if (found != null) {
                        return found;
                    }
                }
            }
        }

        return null;
    }

    @Override
    public void onNavigate(Direction direction) {
        FocusOwner focusOwner = getFocusOwner();

        // Делегируем событие навигации владельцу иначе обрабатываем сами
        if (focusOwner != null) {
            // The FocusOwner chooses the next component. A null result leaves focus where it is.
            UiComponent n = focusOwner.moveFocus(direction, currentFocus);
            if (n != null)
                changeFocus(n);
        } else {
            switch (direction) {
                case up:
                    // Angles are measured clockwise from straight up in screen coordinates: 0 is
                    // up, PI/2 right, PI down and -PI/2 left.
                    navigateInGroup(0);
                    break;
                case right:
                    navigateInGroup(Math.PI / 2);
                    break;
                case down:
                    navigateInGroup(Math.PI);
                    break;
                case left:
                    navigateInGroup(-Math.PI / 2);
                    break;
            }
        }
    }

    private FocusOwner getFocusOwner() {
        if (currentFocus == null)
            return null;

        // The walk starts at the focused component itself, so a focused FocusOwner handles its own
        // navigation. Reaching this panel or running out of parents yields null.
        Component c = ((Component) currentFocus);

        // Находим владельца фокуса среди родителей
        while (c != this && c != null && !(c instanceof FocusOwner)) {
            c = c.getParent();
        }

        return c == this ? null : (FocusOwner) c;
    }

    private void navigateInGroup(double direction) {
        if (currentFocus == null)
            return;

        List<UiComponent> groupComponents = new ArrayList<UiComponent>();
        // Candidates are gathered from the whole tree under this panel, not only from the focused
        // component's parent.
        findGroupComponents(currentFocus.getScheme().getTabGroup(), groupComponents, this);
        groupComponents.remove(currentFocus);

        // Находим центр текущего (с фокусом) компонента
        Rectangle currentRect = SwingUtilities.convertRectangle(((Component) currentFocus).getParent(),
                ((Component) currentFocus).getBounds(), this);
        Point2D currentPoint = new Point2D.Double(currentRect.getCenterX(), currentRect.getCenterY());

        // Ищем ближайший к центру компонент
        Double bestFactor = null;
        UiComponent best = null;
        for (int i = 0; i < groupComponents.size(); i++) {
            Rectangle r = SwingUtilities.convertRectangle(((Component) groupComponents.get(i)).getParent(),
                    ((Component) groupComponents.get(i)).getBounds(), this);

            Point2D center = new Point2D.Double(r.getCenterX(), r.getCenterY());

            // Вычисляем угол между точками
            double dx = center.getX() - currentPoint.getX();
            double dy = center.getY() - currentPoint.getY();

            double angle;
            // Targets within one pixel vertically count as pure left or right, which also avoids
            // dividing by a dy close to zero.
            if (Math.abs(center.getY() - currentPoint.getY()) < 1) {
                angle = (center.getX() < currentPoint.getX()) ? -Math.PI / 2 : Math.PI / 2;
            } else {
                // atan gives the deviation from the vertical axis. Targets below are mirrored to
                // PI minus that value and targets to the left are negated. For example, dx = 10
                // and dy = -10 gives PI/4, up and to the right.
                angle = Math.atan(Math.abs(dx) / Math.abs(dy));
                if (dy > 0)
                    angle = Math.PI - angle;
                if (dx < 0)
                    angle = -angle;
            }

            // Сравниваем с текущим направлением и проверяем, насколько
            // компонент подходит для фокуса
            double da = Math.abs(direction - angle);
            // Wraps the difference into 0..PI, so direction -PI/2 against angle PI gives PI/2
            // instead of 3PI/2.
            if (da > Math.PI)
                da = 2 * Math.PI - da;
            // Only targets within 67.5 degrees of the key's direction qualify. The PI/4 target
            // above, with the right key, has da = PI/4 and passes.
            if (da < 1.5 * (Math.PI / 4)) {
                // Distance is weighted by how far the target lies off the direction axis; for dx =
                // 10 and dy = -10 with the right key this is about 14.14 * 1.707, roughly 24.1.
                // The lowest score wins.
                double factor = Math.sqrt(dx * dx + dy * dy) * (1 + Math.abs(Math.sin(da)));
                if ((bestFactor == null) || (factor < bestFactor)) {
                    bestFactor = factor;
                    best = groupComponents.get(i);
                }
            }
        }

        if (best != null) {
            changeFocus(best);
        }
    }

    /**
     * Typed characters and backspace reach the panel but are ignored.
     */
    @Override
    public void onCharacterTyped(char ch) {
    }

    @Override
    public void onBackspace() {
    }

    @Override
    public void onEnterPressed() {
        // Enter acts like a click on the focused button, label or panel. Each listener gets its
        // own event with the focused component as source; any other component type ignores Enter.
        if (currentFocus != null) {

            if (currentFocus instanceof UiButton) {
                for (ActionListener a : ((UiButton) currentFocus).getActionListeners()) {
                    ActionEvent e = new ActionEvent(currentFocus, ActionEvent.ACTION_PERFORMED,
                            ((UiButton) currentFocus).getActionCommand());
                    a.actionPerformed(e);
                }
            } else if (currentFocus instanceof UiLabel) {
                for (ActionListener a : ((UiLabel) currentFocus).getActionListeners()) {
                    ActionEvent e = new ActionEvent(currentFocus, ActionEvent.ACTION_PERFORMED,
                            ((UiLabel) currentFocus).getActionCommand());
                    a.actionPerformed(e);
                }
            } else if (currentFocus instanceof TsoPanel) {
                for (ActionListener a : ((TsoPanel) currentFocus).getClickListeners()) {
                    ActionEvent e = new ActionEvent(currentFocus, ActionEvent.ACTION_PERFORMED,
                            ((TsoPanel) currentFocus).getActionCommand());
                    a.actionPerformed(e);
                }
            }
        }
    }

    @Override
    public String toString() {
        // Only the id is shown, which keeps focus log lines short.
        return "TsoPanel [getId()=" + getId() + "]";
    }

}
