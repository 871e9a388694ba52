/*
 * Drives a popup date picker built on one CalendarModel that wraps a GregorianCalendar. The year,
 * month and day-grid models each subscribe to that model in their constructor and re-fire its
 * change events, so any date change refreshes every part of the picker. CalendarHelper wires the
 * year and month step buttons. show() loads the handler's date, registers itself as the day-click
 * listener and opens the popup, and a clicked day is written back through the handler before the
 * popup closes.
 */
package net.garvetra.tso.ui.screens;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.ui.annotations.UiModel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.components.UiCompositePanel;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.events.ModelDataListener;
import net.garvetra.tso.ui.model.ComponentsCloningModel;
import net.garvetra.tso.ui.model.DefaultUiModel;
import net.garvetra.tso.ui.model.UiTextModel;

public class CalendarHelper implements ActionListener {
    private CalendarHelperHandler handler;
    private UiCompositePanel calendarPanel;
    private CalendarModel model;
    
    @UiModel("calendar")
    public static class CalendarModel extends DefaultUiModel {
        /**
         * Set by CalendarHelper.show; the day grid forwards clicks only while this is non-null.
         */
        public ActionListener dateListener;
        
        /**
         * Starts at the current date. add and setDate notify listeners, but direct changes to this
         * field do not.
         */
        private GregorianCalendar calendar = new GregorianCalendar();
        
        public CalendarModel() {
            calendar.setTime(new Date());
        }
        
        /**
         * Calendar.add carries into larger fields, so one month back from January gives December
         * of the previous year.
         */
        public void add(int field, int amount) {
            calendar.add(field, amount);
            fireModelChanged(1);
        }
        
        public void setDate(Date date) {
            calendar.setTime(date);
            fireModelChanged(1);
        }
    }

    @UiModel("calendar.year")
    public static class CalendarYearModel extends DefaultUiModel implements UiTextModel, ModelDataListener {
        private CalendarModel calendarModel;

        public CalendarYearModel(CalendarModel calendarModel) {
            this.calendarModel = calendarModel;
            calendarModel.addModelDataListener(this);
        }

        @Override
        public void modelDataChanged(ModelChangedEvent e) {
            fireModelChanged(e.getWhatChanged());
        }

        @Override
        public String getText() {
            return Integer.toString(calendarModel.calendar.get(Calendar.YEAR));
        }
    }

    @UiModel("calendar.month")
    public static class CalendarMonthModel extends DefaultUiModel implements UiTextModel, ModelDataListener {
        private CalendarModel calendarModel;

        public CalendarMonthModel(CalendarModel calendarModel) {
            this.calendarModel = calendarModel;
            calendarModel.addModelDataListener(this);
        }

        @Override
        public void modelDataChanged(ModelChangedEvent e) {
            fireModelChanged(e.getWhatChanged());
        }

        @Override
        public String getText() {
            return calendarModel.calendar.getDisplayName(Calendar.MONTH, Calendar.LONG_STANDALONE, Locale.getDefault());
        }
    }
    
    @UiModel("calendar.days")
    public static class CalendarDaysModel extends DefaultUiModel implements ComponentsCloningModel, ModelDataListener, ActionListener {
        private CalendarModel calendarModel;
        private int firstDOW;
        private int days;
        
        public CalendarDaysModel(CalendarModel calendarModel) {
            this.calendarModel = calendarModel;
            calendarModel.addModelDataListener(this);
        }

        @Override
        public void modelDataChanged(ModelChangedEvent e) {
            // A copy is used so that moving to the first of the month leaves the selected date
            // unchanged.
            GregorianCalendar calendar = new GregorianCalendar();
            calendar.setTime(calendarModel.calendar.getTime());
            calendar.set(Calendar.DATE, 1);
            
            // weeks start on Monday: Monday -> 0, Sunday -> 6
            firstDOW = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
            // For example, a month starting on Wednesday (DAY_OF_WEEK 4) gets offset (4+5)%7 = 2,
            // and February of a leap year gets 29 days.
            days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            
            fireModelChanged(e.getWhatChanged());
        }
        
        /**
         * The grid has 42 cells. The widest case, a 31-day month starting on Sunday, puts its last
         * day at cell 6+31-1 = 36, which fits.
         */
        @Override
        public int getCloneCount() {
            return 42;
        }

        @Override
        public void prepareComponent(int nItem, UiComponent component) {
            UiButton btn = (UiButton) component;
            
            // Cells before the offset and after the last day are hidden. A day cell's action
            // command is its day number, which CalendarHelper parses back.
            if(nItem >= firstDOW && nItem < days+firstDOW) {
                btn.setText(Integer.toString(nItem-firstDOW+1));
                btn.addActionListener(this);
                btn.setActionCommand(btn.getText());
            } else {
                btn.setVisible(false);
            }
        }

        @Override
        public void updateComponentState(int nItem, UiComponent component) {
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Passes day clicks on to whichever listener show registered.
            if(calendarModel.dateListener != null) calendarModel.dateListener.actionPerformed(e);
        }
    }
    
    public interface CalendarHelperHandler {
        Date getDate();
        
        void setDate(Date date);
    }
    
    public CalendarHelper(UiCompositePanel calendarPanel, CalendarHelperHandler handler) {
        this.handler = handler;
        this.calendarPanel = calendarPanel;
        // The calendar model is looked up by its model name instead of being passed in.
        this.model = (CalendarModel)MainFrame.findModel("calendar");

        UiButton btn;
        
        btn = (UiButton) calendarPanel.getById("btn.yearLess");
        btn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                model.add(Calendar.YEAR, -1);
            }
        });
        btn = (UiButton) calendarPanel.getById("btn.yearMore");
        btn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                model.add(Calendar.YEAR, 1);
            }
        });
        btn = (UiButton) calendarPanel.getById("btn.monthLess");
        btn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                model.add(Calendar.MONTH, -1);
            }
        });
        btn = (UiButton) calendarPanel.getById("btn.monthMore");
        btn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                model.add(Calendar.MONTH, 1);
            }
        });
        
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Sets the day directly on the shared calendar without firing a model change, then hands
        // the full date to the handler and closes the popup. The year and month are whatever the
        // step buttons left there.
        model.calendar.set(Calendar.DATE, Integer.parseInt(e.getActionCommand()));
        handler.setDate(model.calendar.getTime());
        MainFrame.getInstance().hidePopup(calendarPanel.getId());
    }
    
    public void show() {
        // The handler's date is loaded before the listener is set and the popup is shown, so the
        // models are refreshed for that month before it opens.
        model.setDate(handler.getDate());
        model.dateListener = this;
        
        MainFrame.getInstance().showPopup(calendarPanel.getId());
    }
}
