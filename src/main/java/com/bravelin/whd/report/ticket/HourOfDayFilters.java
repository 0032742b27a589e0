/*
 * Four report filters, one for each hour-of-day category in HourOfDayCategories, each pairing a
 * category with the machinery inherited from AbstractCategoryFilter. They differ only in which
 * category they build. Each creates its provider with the no-argument constructor and returns
 * false for locking to a user.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;

import java.io.Serializable;

public class HourOfDayFilters {
    private static final  long serialVersionUID = 1L;

    public static class Closed extends AbstractCategoryFilter implements Serializable {
        private static final  long serialVersionUID = 1L;

        public Closed() {
        }

        public Closed(Report report, HelpdeskUser user) {
            super(report, user);
        }

        /**
         * Returns false, as all four hour filters do, where CreatorTechFilter and the
         * department-group and location-group filters return true.
         */
        public boolean allowsLockingToUser() {
            return false;
        }

        /**
         * Builds the hour category on closeDate, new on each call and without a report or user.
         */
        public CategoryProvider createCategoryProvider() {
            return new HourOfDayCategories.Closed();
        }
    }

    public static class Scheduled extends AbstractCategoryFilter implements Serializable {
        private static final  long serialVersionUID = 1L;

        public Scheduled() {
        }

        public Scheduled(Report report, HelpdeskUser user) {
            super(report, user);
        }

        public boolean allowsLockingToUser() {
            return false;
        }

        /**
         * Same pattern for the category on workStartDate.
         */
        public CategoryProvider createCategoryProvider() {
            return new HourOfDayCategories.Scheduled();
        }
    }

    public static class WorkedOn extends AbstractCategoryFilter implements Serializable {
        private static final  long serialVersionUID = 1L;

        public WorkedOn() {
        }

        public WorkedOn(Report report, HelpdeskUser user) {
            super(report, user);
        }

        public boolean allowsLockingToUser() {
            return false;
        }

        /**
         * Same pattern for the category on the technotes.date key path.
         */
        public CategoryProvider createCategoryProvider() {
            return new HourOfDayCategories.WorkedOn();
        }
    }

    public static class Opened extends AbstractCategoryFilter implements Serializable {
        private static final  long serialVersionUID = 1L;

        public Opened() {
        }

        public Opened(Report report, HelpdeskUser user) {
            super(report, user);
        }

        public boolean allowsLockingToUser() {
            return false;
        }

        public CategoryProvider createCategoryProvider() {
            // Same pattern for the category on reportDate.
            return new HourOfDayCategories.Opened();
        }
    }

}
