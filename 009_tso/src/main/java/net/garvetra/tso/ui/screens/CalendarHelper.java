/*
 * A date-picker popup. CalendarHelper wires the year and month buttons of a composite panel to one
 * shared CalendarModel, loads the handler's date into that model when shown, and passes the picked
 * day back to the handler before hiding the popup. The year, month and days models each listen to
 * CalendarModel and re-fire its change events, so the labels and the day grid refresh after every
 * shift. Day cells send clicks to the model's dateListener, which show() points at this helper.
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
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.events.ModelDataListener;
import net.garvetra.tso.ui.model.ComponentsCloningModel;
import net.garvetra.tso.ui.model.DefaultUiModel;
import net.garvetra.tso.ui.model.UiTextModel;

public class CalendarHelper implements ActionListener {
	private static final String BTN_MONTH_MORE="btn.monthMore";
	private static final String BTN_MONTH_LESS="btn.monthLess";
	private static final String BTN_YEAR_MORE="btn.yearMore";
	private static final String BTN_YEAR_LESS="btn.yearLess";

	public interface CalendarHelperHandler {
		Date getDate();
		void setDate(Date date);
	}
	
	CalendarHelperHandler handler;
	private UiCompositePanel calendarPanel;
	private CalendarModel model;

	public CalendarHelper(UiCompositePanel calendarPanel, CalendarHelperHandler handler) {
		this.handler=handler;
		this.calendarPanel=calendarPanel;
		// The model is looked up by the name that CalendarModel declares in @UiModel, and the cast
		// assumes that registration.
		model=(CalendarModel)MainFrame.findModel("calendar");
		((UiButton)calendarPanel.getById(BTN_YEAR_LESS)).addActionListener((e)->model.add(Calendar.YEAR, -1));
		((UiButton)calendarPanel.getById(BTN_YEAR_MORE)).addActionListener((e)->model.add(Calendar.YEAR, 1));
		((UiButton)calendarPanel.getById(BTN_MONTH_LESS)).addActionListener((e)->model.add(Calendar.MONTH, -1));
		((UiButton)calendarPanel.getById(BTN_MONTH_MORE)).addActionListener((e)->model.add(Calendar.MONTH, 1));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The action command holds the day number text set in prepareComponent. It is applied to
		// the month currently displayed, so any year or month navigation is kept in the chosen
		// date.
		model.calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(e.getActionCommand()));
		handler.setDate(model.calendar.getTime());
		MainFrame.getInstance().hidePopup(calendarPanel.getId());
	}

	public void show() {
		// setDate fires a change, so the labels and grid are rebuilt for the handler's date before
		// the popup opens. Assigning dateListener here is what lets day clicks reach this helper.
		model.setDate(handler.getDate());
		model.dateListener=this;
		MainFrame.getInstance().showPopup(calendarPanel.getId());
	}

	@UiModel("calendar")
	public static class CalendarModel extends DefaultUiModel {
		private GregorianCalendar calendar=new GregorianCalendar();
		public ActionListener dateListener;
		public CalendarModel() {
			calendar.setTime(new Date());
		}
		/**
		 * Calendar.add keeps the date valid, so adding one month to January 31 gives the last day
		 * of February.
		 */
		public void add(int field, int n) {
			calendar.add(field, n);
			super.fireModelChanged(ModelChangedEvent.CHANGED_DATA);
		}
		public void setDate(Date date) {
			calendar.setTime(date);
			super.fireModelChanged(ModelChangedEvent.CHANGED_DATA);
		}
	}
	
	@UiModel("calendar.year")
	public static class CalendarYearModel extends DefaultUiModel implements UiTextModel, ModelDataListener {
		private CalendarModel calendarModel;
		public CalendarYearModel(CalendarModel calendarModel) {
			this.calendarModel=calendarModel;
			calendarModel.addModelDataListener(this);
		}
		@Override
		public void modelDataChanged(ModelChangedEvent e) {
			super.fireModelChanged(e.getWhatChanged());			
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
			this.calendarModel=calendarModel;
			calendarModel.addModelDataListener(this);
		}
		@Override
		public void modelDataChanged(ModelChangedEvent e) {
			super.fireModelChanged(e.getWhatChanged());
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
			this.calendarModel=calendarModel;
			calendarModel.addModelDataListener(this);
		}
		@Override
		public void modelDataChanged(ModelChangedEvent e) {
			// A copy is used so that setting day 1 does not move the shared calendar's selected
			// day.
			GregorianCalendar c=new GregorianCalendar();
			c.setTime(calendarModel.calendar.getTime());
			c.set(Calendar.DAY_OF_MONTH, 1);
			// Monday-first column index of the first day of the month
			firstDOW=(c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
			// Gives 28 to 31, depending on the month and leap year.
			days=c.getActualMaximum(Calendar.DAY_OF_MONTH);
		    super.fireModelChanged(e.getWhatChanged());
		}
		@Override
		public int getCloneCount() {			
			// Six weeks of seven cells cover any month, since the worst case is an offset of 6
			// plus 31 days, which is 37 of 42 cells.
			return 6*7;
		}
		@Override
		public void prepareComponent(int cloneNo, UiComponent component) {
			UiLabel btn=(UiLabel)component;
			// For example, with firstDOW=2 and days=30, cells 2 to 31 show 1 to 30 and the rest
			// are hidden.
			if(cloneNo>=firstDOW && cloneNo<days+firstDOW){				
				 btn.setText(Integer.toString(cloneNo-firstDOW+1));
				 btn.addActionListener(this);				 
				 // The command equals the label text, which the helper parses back into a day of
				 // the month.
				 btn.setActionCommand(btn.getText());
			}else{
				btn.setVisible(false);
			}
		}
		@Override
		public void updateComponentState(int cloneNo, UiComponent component) {			
		}
		@Override
		public void actionPerformed(ActionEvent e) {
			// dateListener stays null until show() has run, so clicks before then are ignored.
			if(calendarModel.dateListener!=null){
				calendarModel.dateListener.actionPerformed(e);
			}
		}
		
	}
}
