/*
 * Describes a task repetition rule: a repeat unit and its sign (simple or custom), a step in
 * units, a number of copies per date, an end condition and, for monthly rules, whether the day of
 * month or the weekday ordinal is kept. Editing code builds a rule from user choices or loads it
 * by id through the app data layer. createTasks then walks forward from a first task:
 * iterateTaskSched finds each next date, and checkUntil compares it with the cut-off from
 * getUntilSched. updateMultiple and deleteMultiple decide, from the user's edit scope and from
 * whether the rule or the task date changed, to update fields in place, split the sequence, or
 * delete and rebuild tasks. The to*String methods turn the same fields into localized summary
 * text.
 */
package digital.simply.goalsandtasks.model;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.ui.GoalsAndTasksApp;

import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

public class RepeatingTask {
    static final String TAG = "RepeatingTask";

    //DB types
    public static final int NO_REPEAT = 0;
    public static final int SIMPLE_DAILY = 1; //every day
    public static final int SIMPLE_WEEKLY = 2; //every week
    public static final int SIMPLE_MONTHLY = 3; //every month
    public static final int SIMPLE_YEARLY = 4; //every year
    //custom daily, weekly, monthly, yearly marked by negative number
    public static final int CUSTOM_DAILY = -1; //every x days
    public static final int CUSTOM_WEEKLY = -2; //every x weeks
    public static final int CUSTOM_MONTHLY = -3; //every x months
    public static final int CUSTOM_YEARLY = -4; //every x years
    public static final int OUT_OF_SYNC = -2;
    //end DB types

    //DB until types
    public static final int FOREVER = 0;
    public static final int UNTIL_DATE = 1;
    public static final int NUMBER_REPEATS = 2;
    //end DB untilType

    //DB monthly types
    public static final int MONTHLY_NO_TYPE = 0;
    public static final int MONTHLY_DATE_BASED = 1; //e.g. "November 14"
    public static final int MONTHLY_WEEK_BASED = 2; //e.g. "second Thursday in Nov"
    //end monthly DB types

    //user choices for editing a repeating task
    public static final int EDIT_SINGLE_INSTANCE = 0;
    public static final int EDIT_THIS_AND_FUTURE = 1;
    public static final int EDIT_ALL_REPEATS = 2;

    /**
     * Database row id of the rule; 0 means not saved, and checkForMissingSharedFields treats any
     * value below 1 as out of sync.
     */
    private int id;
    /**
     * Repeat unit: 1 to 4 for the simple forms, the negated value for the custom forms of the same
     * unit, and 0 for no repeat; most logic uses Math.abs so both signs share one code path.
     */
    private int type;
    /**
     * Step between dates in repeat units; iterateTaskSched adds this many days, weeks, months or
     * years, so 2 with a weekly type means every other week.
     */
    private int count;
    /**
     * Number of identical tasks inserted for each date in createTasks; above 1 it also becomes the
     * "N times every" prefix in toCustomString.
     */
    private int frequency;
    private int untilType;
    /**
     * Read according to untilType: a DB datetime string for UNTIL_DATE and an integer string for
     * NUMBER_REPEATS.
     */
    private String untilValue;
    /**
     * Schedule of the first occurrence; monthly date-based and week-based steps copy its day of
     * month or weekday ordinal into every later date.
     */
    private final Schedule start;
    private int monthlyType;
    private String firebaseKey;

    //Constructor for a totally manually created repeating task
    public RepeatingTask(int type, int count, int frequency, int untilType, String untilValue, Schedule start, int monthlyType) {
        // Takes every user value as given; id 0 and a null key mark the rule as not yet saved or
        // shared.
        id = 0;
        firebaseKey = null;
        this.type = type;
        this.count = count;
        this.frequency = frequency;
        this.untilType = untilType;
        this.untilValue = untilValue;
        this.start = start;
        this.monthlyType = monthlyType;
    }

    //Constructor for a basic repeating task
    public RepeatingTask(int type, Schedule start) {
        // Count and frequency are 1, and the end date comes from calculateDefaultUntilDate, for
        // example 26 weeks after the start for a weekly rule; monthlyType is not set here, so it
        // keeps the int default of 0, which equals MONTHLY_NO_TYPE.
        id = 0;
        firebaseKey = null;
        this.type = type;
        this.count = 1;
        this.frequency = 1;
        this.untilType = UNTIL_DATE;
        this.untilValue = RepeatingTask.calculateDefaultUntilDate(type, start);
        this.start = start;
    }

    //copies a repeating task so that it ends at the given schedule and saves the copy
    public RepeatingTask(RepeatingTask originalRepeatingTask, Schedule start, int goalID) {
        // Keeps the original unit, step, copies, start and monthly mode, but ends at the given
        // schedule; the insert at the end gives the clone its own id at once, which
        // endRepeatingSequence relies on.
        id = 0;
        firebaseKey = null;
        this.type = originalRepeatingTask.getType();
        this.count = originalRepeatingTask.getCount();
        this.frequency = originalRepeatingTask.getFrequency();
        this.untilType = UNTIL_DATE;
        this.untilValue = Schedule.convertToDbDatetime(start);
        this.start = originalRepeatingTask.getStart();
        this.monthlyType = originalRepeatingTask.getMonthlyType();
        this.id = saveToDatabase(goalID);
    }

    //Constructor for a default repeating task
    public RepeatingTask(Schedule start) {
        // Picks the unit from the start's granularity: day or week gives weekly, month gives
        // monthly by date, and any other value gives yearly, each with a default end date.
        id = 0;
        firebaseKey = null;
        if(start.getGranularity().equals("day") || start.getGranularity().equals("week")) {
            this.type = SIMPLE_WEEKLY;
            this.monthlyType = MONTHLY_NO_TYPE;
        } else if(start.getGranularity().equals("month")) {
            this.type = SIMPLE_MONTHLY;
            this.monthlyType = MONTHLY_DATE_BASED;
        } else {
            this.type = SIMPLE_YEARLY;
            this.monthlyType = MONTHLY_NO_TYPE;
        }
        this.count = 1;
        this.frequency = 1;
        this.start = start;
        this.untilType = UNTIL_DATE;
        this.untilValue = RepeatingTask.calculateDefaultUntilDate(type, start);
    }

    /**
     * Blank no-repeat rule with an empty until value and a null start; getFromID returns this for
     * id 0 and sequenceBroken compares against it.
     */
    public RepeatingTask() {
        firebaseKey = null;
        id = 0;
        type = NO_REPEAT;
        count = 0;
        frequency = 0;
        untilType = FOREVER;
        untilValue = "";
        start = null;
        monthlyType = MONTHLY_NO_TYPE;
    }

    /**
     * Full constructor for rows that already have an id and a shared key.
     */
    public RepeatingTask(int id, int type, int count, int frequency, int untilType, String untilValue, Schedule start, int monthlyType, String firebaseKey) {
        this.id = id;
        this.type = type;
        this.count = count;
        this.frequency = frequency;
        this.untilType = untilType;
        this.untilValue = untilValue;
        this.start = start;
        this.monthlyType = monthlyType;
        this.firebaseKey = firebaseKey;
    }

    public RepeatingTaskPOJO asPOJO() {
        return new RepeatingTaskPOJO(this);
    }

    /**
     * An id of 0 means the task has no rule, so a blank rule is returned without touching the
     * database.
     */
    public static RepeatingTask getFromID(int id) {
        if(id==0) {
            return new RepeatingTask();
        } else {
            return GoalsAndTasksApp.getAppData().getRepeatingTask(id);
        }
    }

    public Bundle saveInstanceState(Bundle bundle) {
        // Every value is written under an "rt_" key; the start is split into a DB datetime and a
        // granularity so it can be rebuilt as a Schedule.
        bundle.putInt("rt_type",this.type);
        bundle.putInt("rt_count",this.count);
        bundle.putInt("rt_frequency",this.frequency);
        bundle.putInt("rt_untilType",this.untilType);
        bundle.putString("rt_untilValue",this.untilValue);
        // A rule without a start, such as the blank one, writes no start keys.
        if(start!=null) {
            bundle.putString("rt_start_dt",this.getDatetime());
            bundle.putString("rt_start_granularity",this.getGranularity());
        }
        bundle.putInt("rt_monthlyType",this.monthlyType);
        bundle.putString("rt_firebaseKey",this.firebaseKey);
        return bundle;
    }

    public static RepeatingTask fromSavedState(Bundle bundle) {
        // Reads back the keys written by saveInstanceState and rebuilds the start from its
        // datetime and granularity strings.
        return new RepeatingTask(
                bundle.getInt("rt_id"),
                bundle.getInt("rt_type"),
                bundle.getInt("rt_count"),
                bundle.getInt("rt_frequency"),
                bundle.getInt("rt_untilType"),
                bundle.getString("rt_untilValue"),
                new Schedule(
                        bundle.getString("rt_start_dt"),
                        bundle.getString("rt_start_granularity")),
                bundle.getInt("rt_monthlyType"),
                bundle.getString("rt_firebaseKey"));
    }

    //returns true if a task is compatible with the repeating task
    //ex: a task granularity of year is not compatible with a daily, weekly or monthly repeating task
    //cases fall through so coarser repeat units share the checks below them
    public Boolean isValidWithTaskGranularity(String taskGranularity) {
        // Only the unit matters, not the custom sign. For example a weekly rule with a "week" task
        // falls past the weekly checks, matches nothing in the monthly ones and reaches the
        // default, so it returns true, while "month" returns false; yearly and no-repeat rules
        // always reach the default and allow every granularity.
        switch (Math.abs(type)) {
            case SIMPLE_DAILY:
                switch (taskGranularity) {
                    case "week":
                    case "month":
                    case "year":
                        return false;
                }
            case SIMPLE_WEEKLY:
                switch (taskGranularity) {
                    case "month":
                    case "year":
                        return false;
                }
            case SIMPLE_MONTHLY:
                switch (taskGranularity) {
                    case "year":
                        return false;
                }
            default:
                return true;
        }
    }

    private Boolean isSame(RepeatingTask otherTask) {
        return hasSameUserValues(otherTask) &&
                this.id == otherTask.getId() &&
                Objects.equals(this.firebaseKey, otherTask.getFirebaseKey());
    }

    /**
     * An id of 0 counts as equal only when this rule is no-repeat; otherwise the stored rule is
     * loaded and its user values are compared.
     */
    public Boolean hasSameUserValuesOrBothZero(int otherID) {
        if(otherID == 0) {
            return this.type == NO_REPEAT;
        }
        RepeatingTask otherTask = GoalsAndTasksApp.getAppData().getRepeatingTask(otherID);
        return hasSameUserValues(otherTask);
    }

    /**
     * The until value is compared null-safely, so two null endings count as equal. The start is
     * compared with Schedule.isSame, and id and shared key are left out, so a saved rule and an
     * edited copy of it match.
     */
    public Boolean hasSameUserValues(RepeatingTask otherTask) {
        Boolean blankEndings;
        if(this.untilValue==null) {
            blankEndings = otherTask.getUntilValue()==null;
        } else {
            blankEndings = this.untilValue.equals(otherTask.getUntilValue());
        }
        return  this.type == otherTask.getType() &&
                this.count == otherTask.getCount() &&
                this.frequency == otherTask.getFrequency() &&
                this.untilType == otherTask.getUntilType() &&
                blankEndings &&
                this.start.isSame(otherTask.getStart()) &&
                this.monthlyType == otherTask.getMonthlyType();
    }

    //simple means once every single unit, forever
    public Boolean isSimple() {
        // The type is not checked, so a custom-signed rule can also be simple.
        return this.count==1 &&
                this.frequency==1 &&
                this.untilType==FOREVER;
    }

    public void makeSimple() {
        // Turns a custom type into the simple type of the same unit, for example CUSTOM_MONTHLY
        // (-3) into SIMPLE_MONTHLY (3).
        this.type = Math.abs(this.type);
    }

    public int saveToDatabase(int goalID) {
        // A no-repeat rule is never inserted and returns 0, the same value that marks a task as
        // having no rule; otherwise the value from insertRepeatingTask is returned and callers
        // store it as the id.
        if(type==NO_REPEAT) {
            return 0; //can't save these
        }
        return GoalsAndTasksApp.getAppData().insertRepeatingTask(this, goalID);
    }

    //creates the multiple future tasks
    public void createTasks(Task firstTask) {
        // Each pass inserts the current task frequency times, then moves to the next date and
        // checks the end; a batch is inserted before the first check, so the first task is stored
        // even if it is already past the cut-off. The next task is only inserted on a later pass,
        // so a date that fails checkUntil is never stored.
        Log.i(TAG, "called createTasks");
        int totalTasksCreated = 0;
        Boolean doneWithSequence = false;
        Task loopTask = firstTask;
        Task lastTask = null;
        // The cut-off is worked out once before the loop, since it depends only on the rule and
        // not on the tasks made.
        Schedule untilSched = getUntilSched();
        AppData appData = GoalsAndTasksApp.getAppData();
        while(!doneWithSequence) {
            for(int i=0;i<frequency;i++) {
                appData.insertTask(loopTask);
                totalTasksCreated++;
                lastTask = loopTask;
            }
            loopTask = makeNextTask(loopTask);
            // totalTasksCreated counts every inserted copy, so with frequency 2 and an until value
            // of "10" the loop stops after five dates.
            doneWithSequence = checkUntil(loopTask.getSchedule(),untilSched,totalTasksCreated);
        }
        //mark the last repeating task
        if(lastTask!=null) {
            // Only the final inserted task is renamed and given the last-task note, then written
            // back with updateTask because it was already inserted.
            lastTask.setName(lastTask.getName() + " \uD83D\uDD02");
            lastTask.setNotes(GoalsAndTasksApp.getContext().getString(R.string.last_repeating_task_note) + lastTask.getNotes());
            appData.updateTask(lastTask);
        }
    }

    private Boolean checkUntil(Schedule curTaskSched, Schedule untilSched, int totalTasksCreated) {
        switch(untilType) {
            case UNTIL_DATE:
                // untilSched is already the last minute of the end date, so a task on the end date
                // still passes.
                if(curTaskSched.firstMinute().isAfter(untilSched)) {
                    return true;
                } else {
                    return false;
                }
            case NUMBER_REPEATS:
                int maxRepeats;
                try {
                    // For a count limit the test needs no dates: it stops once the inserted copies
                    // reach the parsed number.
                    maxRepeats = Integer.parseInt(untilValue);
                } catch (NumberFormatException e) {//backup method
                    Log.e(TAG, "checkUntil: untilValue expected int and was not able to parse: " + untilValue);
                    // An until value that will not parse falls back to the unit's default count,
                    // for example 26 for a weekly rule.
                    maxRepeats = calculateDefaultUntilNumber(this.type);//default based on repeat unit type
                }
                if(totalTasksCreated < maxRepeats) {
                    return false;
                } else {
                    return true;
                }
            default:
                //forever stops at the computed cutoff schedule
                if(curTaskSched.firstMinute().isAfter(untilSched.lastMinute())) {
                    return true;
                } else {
                    return false;
                }
        }
    }

    //gets schedule representing date to stop repeating
    private Schedule getUntilSched() {
        switch(untilType) {
            case FOREVER:
                Schedule lastPossibleSched;
                // Yearly rules get a five-year cut-off, because an end-of-year cut-off would leave
                // one or two occurrences.
                if(Math.abs(type) == SIMPLE_YEARLY) {
                    // yearly until default is 5 years in future
                    lastPossibleSched = new Schedule("year");
                    lastPossibleSched.getDatetime().add(Calendar.YEAR,5);
                } else {
                    // otherwise until the end of this year, or of next year from November on
                    lastPossibleSched = new Schedule("year");
                    // Calendar months count from 0, so this is true only for November and
                    // December; a rule made then runs to the end of the next year instead of
                    // stopping within weeks.
                    if (lastPossibleSched.getDatetime().get(Calendar.MONTH) > Calendar.OCTOBER) {
                        lastPossibleSched.getDatetime().add(Calendar.YEAR, 1);
                    }
                    lastPossibleSched = Schedule.lastMinuteInYear(lastPossibleSched.getYear());
                }
                return lastPossibleSched;
            case UNTIL_DATE:
                // The stored end is read at the start's granularity and widened to its last
                // minute, so every task on that day, week, month or year is included.
                return new Schedule(untilValue, this.start.getGranularity()).lastMinute();
            default: //number of times turns into user selected DATE
                int maxRepeats;
                try {
                    maxRepeats = Integer.parseInt(untilValue);
                } catch (Exception e) {//backup method
                    Log.e(TAG, "untilValue expected int and was not able to parse");
                    maxRepeats = calculateDefaultUntilNumber(this.type);//default based on repeat unit type
                }
                // A count limit becomes a date: the start plus that many single units, for example
                // a weekly start plus 10 weeks, read at day granularity.
                String untilDate = calculateDefaultUntilValueHelper(type, maxRepeats, start);
                return new Schedule(untilDate, "day");
        }
    }

    public static int calculateDefaultUntilNumber(int type) {
        // Default limits per unit: 30 days, 26 weeks, 12 months; yearly, no-repeat and any other
        // value get 5.
        switch(Math.abs(type)) {
            case SIMPLE_DAILY:
                return 30;
            case SIMPLE_WEEKLY:
                return 26;
            case SIMPLE_MONTHLY:
                return 12;
            default:
                return 5;
        }
    }

    /**
     * Counted from the start. For example, for weekly it is the start plus 26 weeks, written as a
     * DB datetime.
     */
    public static String calculateDefaultUntilDate(int type, Schedule start) {
        // Returns the default end as a DB datetime, so it can be stored straight into untilValue.
        return calculateDefaultUntilValueHelper(type, calculateDefaultUntilNumber(type), start);
    }
    /**
     * The first parameter is a repeat type, not a number. It ignores count, so a limit for "every
     * 2 weeks" still adds maxRepeats single weeks. Unknown types return the start.
     */
    public static String calculateDefaultUntilValueHelper(int defaultNumber, int maxRepeats, Schedule start) {
        // A copy is moved, so the caller's start schedule keeps its date.
        Schedule end = start.copy(); //set until date
        switch(Math.abs(defaultNumber)) {
            case SIMPLE_DAILY:
                end.getDatetime().add(Calendar.DAY_OF_YEAR,maxRepeats);
                break;
            case SIMPLE_WEEKLY:
                end.getDatetime().add(Calendar.WEEK_OF_YEAR, maxRepeats);
                break;
            case SIMPLE_MONTHLY:
                end.getDatetime().add(Calendar.MONTH, maxRepeats);
                break;
            case SIMPLE_YEARLY:
                end.getDatetime().add(Calendar.YEAR,maxRepeats);
                break;
        }
        // With an unknown type nothing is added and the start itself is returned as the end.
        return Schedule.convertToDbDatetime(end);
    }

    private Task makeNextTask(Task loopTask) {
        Schedule curTaskSched = iterateTaskSched(loopTask.getSchedule());
        Task nextTask = loopTask.copy();
        nextTask.setSchedule(curTaskSched);
        Log.i(TAG, "new task:" + nextTask.toString());
        return nextTask;
    }

    //generates the schedule of the next repeating task
    private Schedule iterateTaskSched(Schedule curTaskSched) {
        // Works on a copy so the previous task keeps its own schedule.
        Schedule nextTaskSched = curTaskSched.copy();
        switch(Math.abs(this.type)) {
            case SIMPLE_DAILY: //simple daily
                // Adds count units each time, so a custom rule of every 3 days goes from day 1 to
                // day 4.
                nextTaskSched.getDatetime().add(Calendar.DAY_OF_YEAR,this.count);
                break;
            case SIMPLE_WEEKLY: //simple weekly
                nextTaskSched.getDatetime().add(Calendar.WEEK_OF_YEAR, this.count);
                break;
            case SIMPLE_MONTHLY: //simple (monthly)
                // A monthly rule with no mode picks one from the task's granularity and keeps it
                // on this object, so every later step in the same createTasks run uses the same
                // mode.
                if(this.monthlyType==MONTHLY_NO_TYPE) {
                    if(nextTaskSched.getGranularity().equals("week")) {
                        this.monthlyType = MONTHLY_WEEK_BASED;
                    } else {
                        this.monthlyType = MONTHLY_DATE_BASED;
                    }
                }
                if(this.monthlyType==MONTHLY_DATE_BASED) {
                    nextTaskSched.getDatetime().add(Calendar.MONTH, this.count);
                    // Resets the day to the start's day of month, kept within shorter months, for
                    // example a start on the 31st gives 30 April.
                    nextTaskSched.getDatetime().set(Calendar.DAY_OF_MONTH, Math.min(start.getDatetime().get(Calendar.DAY_OF_MONTH),
                            nextTaskSched.getDatetime().getActualMaximum(Calendar.DAY_OF_MONTH)));
                } else if(this.monthlyType==MONTHLY_WEEK_BASED) {
                    nextTaskSched.getDatetime().add(Calendar.MONTH, this.count);
                    // The weekday is set before the ordinal so that both fields come from the
                    // start; for example the second Thursday of one month becomes the second
                    // Thursday of the month count steps later.
                    nextTaskSched.getDatetime().set(Calendar.DAY_OF_WEEK, start.getDatetime().get(Calendar.DAY_OF_WEEK));
                    // Keeps the same weekday ordinal as the start, for example the second
                    // Thursday. A fifth weekday is the month's last one (-1), so it stays in its month.
                    nextTaskSched.getDatetime().set(Calendar.DAY_OF_WEEK_IN_MONTH, start.getDatetime().get(Calendar.DAY_OF_WEEK_IN_MONTH) == 5
                            ? -1 : start.getDatetime().get(Calendar.DAY_OF_WEEK_IN_MONTH));
                }
                break;
            case SIMPLE_YEARLY: //simple (yearly)
                nextTaskSched.getDatetime().add(Calendar.YEAR, this.count);
                break;
            default:
                // A no-repeat or unknown type leaves the date unchanged.
                Log.e(TAG, "entered default");
                Log.e(TAG, "An Error with Repeating Task");
                break;
        }
        return nextTaskSched;
    }

    //estimates how many tasks the sequence will create
    public int checkHowMany() {
        // With a count limit the stored number is the answer; a value that is not an integer
        // throws NumberFormatException here, as there is no fallback.
        if(untilType == NUMBER_REPEATS) {
            return Integer.parseInt(untilValue);
        } else {
            long perYear;
            switch(Math.abs(type)) {
                case SIMPLE_DAILY:
                    perYear = 365L;
                    break;
                case SIMPLE_WEEKLY:
                    perYear = 52L;
                    break;
                case SIMPLE_MONTHLY:
                    perYear = 12L;
                    break;
                default:
                    perYear = 1L;
            }
            // Daily rate: copies per date times dates per year, divided by 365. For a weekly rule
            // with count 1 and frequency 1 this is 52 / 365 per day, so a 182-day span gives 25.9,
            // which rounds to 26.
            double totalYearFraction = frequency * (perYear / count) / 365.0;
            // The span runs from the start to untilValue parsed as a DB datetime, so forever rules
            // need a datetime in untilValue for this to work.
            double numberof = ChronoUnit.DAYS.between(start.getDatetime().toInstant(),
                    Schedule.convertFromDbDatetime(untilValue).toInstant()) * totalYearFraction;
            int estimate = (int) Math.round(numberof);
            Log.e(TAG, Integer.toString(estimate));
            return estimate;
        }
    }

    //check to see if user's edit in task dialog requires repeating task to be updated
    public void updateMultiple(Task newTask, Task task, int userEditingOption) {
        // EDIT_SINGLE_INSTANCE leads to no action in either branch below, so single-instance edits
        // must be saved by the caller.
        Log.i(TAG,"sequence updateMultiple called");
        AppData appData = GoalsAndTasksApp.getAppData();
        // A task that had no rule gains one: the rule is saved under the task's goal, the edited
        // task's row is removed, and createTasks inserts it again as the first of the new sequence
        // with the new rule id.
        if(task.getRepeatingTaskID()==0) { //task has no RepeatingTask
            newTask.setRepeatingTaskID(saveToDatabase(newTask.getGoalID()));
            appData.deleteTask(newTask);
            createTasks(newTask);
        } else {
            if (sequenceBroken(task,newTask)) {
                Log.e(TAG, "sequence broken");
                // Splits the old sequence at this task and starts this rule from the edited task,
                // or stores just that task if the user chose no repeat.
                if (userEditingOption == EDIT_THIS_AND_FUTURE) {
                    endRepeatingSequence(task, newTask);
                    if (this.type == NO_REPEAT) {
                        newTask.setRepeatingTaskID(0);
                        appData.insertTask(newTask);
                    } else {
                        this.id = saveToDatabase(newTask.getGoalID());
                        newTask.setRepeatingTaskID(this.id);
                        createTasks(newTask);
                    }
                } else if (userEditingOption == EDIT_ALL_REPEATS) {
                    // Drops every task of the old rule before rebuilding from the edited task, so
                    // no old occurrences stay behind.
                    appData.deleteRepeatingTasksAll(task.getRepeatingTaskID());
                    if (this.type == NO_REPEAT) {
                        newTask.setRepeatingTaskID(0);
                        appData.insertTask(newTask);
                    } else {
                        this.id = saveToDatabase(newTask.getGoalID());
                        newTask.setRepeatingTaskID(this.id);
                        createTasks(newTask);
                    }
                }
            } else {
                Log.e(TAG, "sequence NOT broken");
                // When neither the rule nor the task's date changed, existing rows are updated
                // instead of rebuilt, so their ids stay the same.
                if (userEditingOption == EDIT_THIS_AND_FUTURE) {
                    appData.updateOnlyChangedFieldsFuture(task, newTask);
                } else if (userEditingOption == EDIT_ALL_REPEATS) {
                    appData.updateOnlyChangedFieldsAll(task, newTask);
                }
            }
        }
    }

    //used when user edits a repeating task and we have to determine if the sequence was broken
    //will return true if sequence was broken and the we would have to create a new repeating task for
    //everything after the current date.
    private Boolean sequenceBroken(Task task, Task newTask) {
        // A task without a rule id is compared against a blank no-repeat rule.
        RepeatingTask oldRepeatingTask;
        if(task.getRepeatingTaskID()!=0) {
            oldRepeatingTask = GoalsAndTasksApp.getAppData().getRepeatingTask(task.getRepeatingTaskID());
        } else {
            oldRepeatingTask = new RepeatingTask();
        }
        // The sequence counts as broken when the user values differ from the stored rule or the
        // task's date changed in a way isSameSignificance detects.
        return !(this.hasSameUserValues(oldRepeatingTask) &&
                task.getSchedule().isSameSignificance(newTask.getSchedule()));
    }

    //used when sequence broken by user editing an instance in a repeating task
    //splits off the old sequence and deletes its future tasks
    private void endRepeatingSequence(Task task, Task newTask) {
        // Reached only from updateMultiple when the task has a rule id.
        AppData appData = GoalsAndTasksApp.getAppData();
        RepeatingTask oldRepeatingTask = appData.getRepeatingTask(task.getRepeatingTaskID());
        RepeatingTask newRepeatingTask;
        // The clone keeps the old rule's values but ends at the task's old date, and is already
        // saved when the constructor returns.
        newRepeatingTask = new RepeatingTask(oldRepeatingTask,task.getSchedule(),newTask.getGoalID());

        Schedule sooner;
        Schedule later;
        // The edit may move the task either way, so the two dates are ordered before they are used
        // as bounds.
        if(task.getSchedule().isAfter(newTask.getSchedule())) {
            sooner=newTask.getSchedule();
            later=task.getSchedule();
        } else {
            sooner=task.getSchedule();
            later=newTask.getSchedule();
        }

        // Future tasks of the old rule are deleted from the sooner of the two schedules first, so
        // nothing is left between the two dates; the earlier tasks left are then moved to the clone.
        appData.deleteRepeatingTasksFuture(oldRepeatingTask.getId(), sooner);
        appData.updateRepeatingTasksBefore(oldRepeatingTask.getId(), newRepeatingTask.getId(), later);
        // The edited task is removed here because updateMultiple then inserts it again, as a
        // single task or as the first of a new sequence.
        appData.deleteTask(task);
    }

    //options driven by user
    // This and Future Repeating Instances    ends sequence or leaves tail
    // All repeating instances    deletes all
    public void deleteMultiple(Task task, int userDeleteOption) {
        // Both options work on the rule id and schedule stored on the task; EDIT_SINGLE_INSTANCE
        // is not handled here.
        AppData appData = GoalsAndTasksApp.getAppData();
        if(userDeleteOption==EDIT_THIS_AND_FUTURE) {
            appData.deleteRepeatingTasksFuture(task.getRepeatingTaskID(), task.getSchedule());
        } else if (userDeleteOption==EDIT_ALL_REPEATS) {
            appData.deleteRepeatingTasksAll(task.getRepeatingTaskID());
        }
    }

    public String toSimpleString(Context context) {
        // The simple types have fixed strings; every other value, custom types included, goes to
        // toCustomString.
        switch(type) {
            case NO_REPEAT:
                return context.getString(R.string.does_not_repeat);
            case SIMPLE_DAILY:
                return context.getString(R.string.every_day);
            case SIMPLE_WEEKLY:
                return context.getString(R.string.every_week);
            case SIMPLE_MONTHLY:
                return context.getString(R.string.every_month);
            case SIMPLE_YEARLY:
                return context.getString(R.string.every_year);
            default:
                return toCustomString(context);
        }
    }

    public String toCustomString(Context context) {
        // Built as "Every" or "N times every", then the step and unit, plus a monthly suffix for
        // custom monthly rules; a type that matches no case gets no unit.
        String custom_repeat = "";
        //EVERY
        if(frequency > 1) {
            custom_repeat += String.format(context.getString(R.string.blank_times),
                    Integer.toString(frequency));
            custom_repeat += " " + context.getString(R.string.every);
        } else {
            custom_repeat += context.getString(R.string.every_cap);
        }
        custom_repeat += " ";
        //UNIT -- (day,week,month,year) -- plural if count > 1
        if(count > 1) {
            switch(type) {
                case CUSTOM_DAILY:
                    custom_repeat += Integer.toString(count) + " " + context.getString(R.string.l_days);
                    break;
                case CUSTOM_WEEKLY:
                    custom_repeat += Integer.toString(count) + " " + context.getString(R.string.l_weeks);
                    break;
                case CUSTOM_MONTHLY:
                    custom_repeat += Integer.toString(count) + " " + context.getString(R.string.l_months);
                    custom_repeat += toCustomStringMonthHelper(context);
                    break;
                case CUSTOM_YEARLY:
                    custom_repeat += Integer.toString(count) + " " + context.getString(R.string.l_years);
                    break;
            }
        } else {
            switch(type) {
                case CUSTOM_DAILY:
                    custom_repeat += context.getString(R.string.l_day);
                    break;
                case CUSTOM_WEEKLY:
                    custom_repeat += context.getString(R.string.l_week);
                    break;
                case CUSTOM_MONTHLY:
                    custom_repeat += context.getString(R.string.l_month);
                    custom_repeat += toCustomStringMonthHelper(context);
                    break;
                case CUSTOM_YEARLY:
                    custom_repeat += context.getString(R.string.l_year);
                    break;
            }
        }
        return custom_repeat;
    }
    private String toCustomStringMonthHelper(Context context) {
        // Date-based gives "on day N" from the start's day of month. Otherwise a day-granularity
        // start names the weekday ordinal and weekday, and a coarser start names the ordinal week.
        String custom_repeat = " ";
        if(monthlyType==MONTHLY_DATE_BASED) {
            custom_repeat += String.format(context.getString(R.string.on_day_blank), Integer.toString(start.getDatetime().get(Calendar.DAY_OF_MONTH)));
        } else if(start.getGranularity().equals("day")) {
            custom_repeat += context.getString(R.string.on_the);
            custom_repeat += " " + stringHelperGetWeekOfMonth(context);
            custom_repeat += " " + start.getDatetime().getDisplayName(
                    Calendar.DAY_OF_WEEK,
                    Calendar.LONG,
                    Locale.getDefault());
        } else {
            custom_repeat += context.getString(R.string.on_the);
            custom_repeat += " " + stringHelperGetWeekOfMonth(context);
            custom_repeat += " " + context.getString(R.string.week);
        }

        return custom_repeat;
    }

    public String toReadableString(Context context) {
        // Gives the same text as toSimpleString for every type.
        switch(type) {
            case NO_REPEAT:
                return context.getString(R.string.does_not_repeat);
            case SIMPLE_DAILY:
                return context.getString(R.string.every_day);
            case SIMPLE_WEEKLY:
                return context.getString(R.string.every_week);
            case SIMPLE_MONTHLY:
                return context.getString(R.string.every_month);
            case SIMPLE_YEARLY:
                return context.getString(R.string.every_year);
            default:
                return toCustomString(context);
        }
    }
    public String toMonthTypeDay(Activity activity) {
        // Day of month of the start, for the date-based monthly option label.
        String dayNumber = (Integer.toString(start.getDatetime().get(Calendar.DAY_OF_MONTH)));
        return String.format(activity.getResources().getString(R.string.monthly_on_day_blank),dayNumber);
    }
    public String toMonthTypeWeek(Activity activity) {
        //ex: "First"
        String weekOfMonth = stringHelperGetWeekOfMonth(activity);
        //ex: "Tuesday"
        String dayOfWeek = start.getDatetime().getDisplayName(
                Calendar.DAY_OF_WEEK,
                Calendar.LONG,
                Locale.getDefault());
        return String.format(activity.getResources().getString(R.string.monthly_on_week_blank),
                weekOfMonth, dayOfWeek);
    }
    private String stringHelperGetWeekOfMonth(Context context) {
        // Maps the start's weekday ordinal to a word; 2 to 5 get their own strings, and 1 or any
        // other value gives "first".
        switch(start.getDatetime().get(Calendar.DAY_OF_WEEK_IN_MONTH)) {
            case 2:
                return context.getResources().getString(R.string.second);
            case 3:
                return context.getResources().getString(R.string.third);
            case 4:
                return context.getResources().getString(R.string.fourth);
            case 5:
                return context.getResources().getString(R.string.fifth);
            default:
                return context.getResources().getString(R.string.first);
        }
    }

    private String ordinal(int i) {
        String[] sufixes = new String[] { "th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th" };
        switch (i % 100) {
            case 11:
            case 12:
            case 13:
                return i + "th";
            default:
                return i + sufixes[i % 10];
        }
    }

    public boolean checkForMissingSharedFields() {
        Boolean outOfSync = false;
        // Any id below 1 counts as out of sync; the local row is looked up by shared key and, when
        // none is found, the id becomes 0.
        if(id < 1) {
            Log.i(TAG, "checkForMissingSharedFields: id is out of sync");
            outOfSync = true;
            RepeatingTask rt = GoalsAndTasksApp.getAppData().getRepeatingTaskFromFBKey(firebaseKey);
            if(rt!=null) {
                Log.i(TAG, "checkForMissingSharedFields: id fixed");
                id = rt.getId();
            } else {
                Log.i(TAG, "checkForMissingSharedFields: no id found");
                id = 0;
            }
        }
        // Returns true whenever the id was below 1, even when a matching row fixed it, so callers
        // learn a sync was needed.
        return outOfSync;
    }

    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getType() {
        return this.type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getCount() {
        return this.count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getFrequency() {
        return this.frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public int getUntilType() {
        return this.untilType;
    }

    public void setUntilType(int untilType) {
        this.untilType = untilType;
    }

    public String getUntilValue() {
        return this.untilValue;
    }

    public void setUntilValue(String untilValue) {
        this.untilValue = untilValue;
    }

    public Schedule getStart() {
        return this.start;
    }

    public int getMonthlyType() {
        return monthlyType;
    }

    public void setMonthlyType(int monthlyType) {
        this.monthlyType = monthlyType;
    }

    public String getFirebaseKey() {
        return this.firebaseKey;
    }

    public void setFirebaseKey(String firebaseKey) {
        this.firebaseKey = firebaseKey;
    }

    /**
     * Start as a DB datetime; needs a non-null start.
     */
    public String getDatetime() { return Schedule.convertToDbDatetime(this.start); }

    public String getGranularity() { return this.start.getGranularity(); }

    @Override
    public String toString() {
        // Reads the start's granularity and datetime, so calling it on a rule with a null start
        // throws.
        return "id: " + this.id +
                " | type: " + this.type +
                " | count: " + this.count +
                " | freq: " + this.frequency +
                " | untilType: " + this.untilType +
                " | untilValue:" + this.untilValue +
                " | start(granularity): " + this.start.getGranularity() +
                " | start(timestamp): " + Schedule.convertToDbDatetime(this.start) +
                " | monthlyType: " + this.monthlyType +
                " | firebaseKey: " + this.firebaseKey;
    }
}
