package com.sollaza.workflow.calendar;

/**
 * 工作日历
 */
public class WorkdayCalendar {
}
