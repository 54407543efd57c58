/*
 * Holds a flat copy of a RepeatingTask's fields so they can be read through plain getters. The
 * task's Schedule is split into two strings, a start datetime and a granularity. The copy
 * constructor reads these from a RepeatingTask, and asRepeatingTask puts the same two strings back
 * into a new Schedule, so a round trip keeps every copied field. There are no setters, so a filled
 * instance only changes by building a new one.
 */
package digital.simply.goalsandtasks.model;

public class RepeatingTaskPOJO {

    //  logging tag:
    static final String TAG = "RepeatingTaskPOJO";

    /**
     * Stays 0 when the no-arg constructor is used, since nothing else here assigns it.
     */
    private int id                      = 0;                    //  internal id for querying
    private String firebaseKey          = null;

    private int type;                                           //  type: Daily, weekly, monthly, every time completed
    private int count;
    private int frequency;                                      //  How many days/weeks/mo to wait
    private int untilType;                                      //  count, datetime, indef
    private String untilValue;                                  //  end task?
    private String startDatetime;                               //  start date and time
    private String startGranularity;                            //  granularity: year? month? day?

    private int monthlyType;


    // SPECIAL constructors //////////////////////////////////////////////////////////////////////////////////

    /** No arg constructor */
    public RepeatingTaskPOJO() {
    }

    /**
     * Reads every field through the source's getters, so rtx must not be null or a
     * NullPointerException is thrown. The schedule comes in as the datetime and granularity
     * strings rather than as a Schedule object.
     */
    public RepeatingTaskPOJO(RepeatingTask rtx) {
        super();

        this.id = rtx.getId();

        this.type = rtx.getType();
        this.count = rtx.getCount();
        this.frequency = rtx.getFrequency();                                 //  How many days/weeks/mo to wait
        this.untilType = rtx.getUntilType();
        this.untilValue = rtx.getUntilValue();                                 //  end task?

        this.startDatetime = rtx.getDatetime();
        this.startGranularity = rtx.getGranularity();

        this.monthlyType = rtx.getMonthlyType();

        this.firebaseKey = rtx.getFirebaseKey();
    }
    /**
     * Reverses the copy constructor: id and firebaseKey are carried across unchanged, and the
     * stored datetime and granularity strings become a new Schedule each time this is called.
     */
    public RepeatingTask asRepeatingTask() {
        return new RepeatingTask(this.id,
                this.type, this.count, this.frequency, this.untilType, this.untilValue,
                new Schedule(this.startDatetime, this.startGranularity),
                this.monthlyType,
                this.firebaseKey);
    }






    // GETTERS ///////////////////////////////////////////////

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public int getCount() {
        return count;
    }

    public int getFrequency() {
        return frequency;
    }

    public int getUntilType() {
        return untilType;
    }

    public String getUntilValue() {
        return untilValue;
    }

    public String getStartDatetime() {
        return startDatetime;
    }

    public String getStartGranularity() {
        return startGranularity;
    }

    public int getMonthlyType() {
        return monthlyType;
    }
}
