/*
 * Holds a job's repeat schedule and builds the next run of a scheduled job from its template.
 * createNextRun copies the template's source, target, sinks and option string into a new job with
 * its own Schedule copy, and moves the template's start time forward by whole intervals until it
 * reaches the given moment.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public final class Schedule {

	boolean enabled = false;

	long startTime = -1;

	int interval = -1;

	int intervalType = 1;

	/**
	 * Returns null and sets the template's errorMessage when repeat is disabled, the interval is
	 * not positive, or the interval type matches no case.
	 */
	public static TransferJob createNextRun(TransferJob template, long from) {
		
		if(!template.getSchedule().enabled) {
			template.errorMessage = "Schedule repeat is not enabled";
			return null;
		}

		if(template.getSchedule().interval <= 0) {
			template.errorMessage = "Schedule interval should be larger than 0";
			return null;
		}
		
		// create new queue job
		TransferJob ret = TransferJob.createJob((short) 2, template.source, template.target, 0, template.getOptionsString());
		ret.sourceSink = template.sourceSink;
		ret.targetSink = template.targetSink;
		
		// create a schedule to assign to that job
		Schedule schedule = new Schedule();
		ret.setSchedule(schedule);

		Calendar cal = new GregorianCalendar();
		cal.setTime(new Date(template.getSchedule().startTime));
		
		int dateField;
		
		switch(template.getSchedule().intervalType) {
		case -1: // minutes
			dateField = Calendar.MINUTE;
			break;
		case 0: // hours
			dateField = Calendar.HOUR;
			break;
		case 1: // days
			dateField = Calendar.DAY_OF_MONTH;
			break;
		case 2: // weeks
			dateField = Calendar.WEEK_OF_YEAR;
			break;
		case 3: // months
			dateField = Calendar.MONTH;
			break;
		case 4: // years
			dateField = Calendar.YEAR;
			break;
		default:
			template.errorMessage = "Schedule interval type is wrong";
			return null;
		}

		// Steps from the template's start until it is no earlier than from; e.g. start Monday
		// 09:00, interval 2 days and from Thursday 12:00 gives Friday 09:00. A start already at or
		// after from is kept unchanged.
		while(cal.getTimeInMillis() < from) {
			cal.add(dateField, template.getSchedule().interval);
		}
		
		schedule.startTime = cal.getTimeInMillis();			
		schedule.enabled = template.getSchedule().enabled;			
		schedule.interval = template.getSchedule().interval;			
		schedule.intervalType = template.getSchedule().intervalType;			
		
		return ret;
	}
}
