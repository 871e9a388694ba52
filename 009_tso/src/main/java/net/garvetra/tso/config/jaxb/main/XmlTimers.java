/*
 * Holds a map of named timer activities, each with a timeout and an enabled flag, bound from a
 * timers XML element. The map starts empty. getActivities returns the live map, so entries added
 * through it change this object. setActivities replaces the map reference rather than merging
 * entries.
 */
package net.garvetra.tso.config.jaxb.main;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "timers")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlTimers {

    @XmlElement (name = "activities", required = false)
    private Map<String, XmlTimerActivity> activities = new HashMap<>();

    public Map<String, XmlTimerActivity> getActivities() {
        return activities;
    }

    public void setActivities(Map<String, XmlTimerActivity> activities) {
        this.activities = activities;
    }

    @XmlRootElement(name = "timerActivity")
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class XmlTimerActivity {

        @XmlElement(name = "activityTimeout", required = false)
        private int activityTimeout = 10;
        @XmlElement(name = "isActivityEnabled", required = false)
        private boolean isActivityEnabled = false;

        /**
         * JAXB needs a no-argument constructor to create instances. This one sets the same
         * defaults as the field initializers, a timeout of 10 and disabled, and any elements
         * present in the XML then overwrite them.
         */
        public XmlTimerActivity() {
            this.activityTimeout = 10;
            this.isActivityEnabled = false;
        }

        /**
         * activityTimeout is an Integer unboxed into the int field, so passing null throws
         * NullPointerException.
         */
        public XmlTimerActivity(boolean isActivityEnabled, Integer activityTimeout) {
            this.activityTimeout = activityTimeout;
            this.isActivityEnabled = isActivityEnabled;
        }

        public int getActivityTimeout() {
            return activityTimeout;
        }

        public void setActivityTimeout(int activityTimeout) {
            this.activityTimeout = activityTimeout;
        }

        public boolean isActivityEnabled() {
            return isActivityEnabled;
        }

        public void setActivityEnabled(boolean activityEnabled) {
            isActivityEnabled = activityEnabled;
        }
    }
}
