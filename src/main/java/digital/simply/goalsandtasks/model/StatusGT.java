/*
 * Represents a task status as an id, a localized display name and a rank. Six fixed statuses are
 * built by static factories, and each one looks up its name in the app's string resources through
 * GoalsAndTasksApp.getContext(). getStatusWithID maps ids 1 to 6 onto those factories. Every call
 * makes a new instance, so statuses are compared field by field with isSame rather than by
 * reference.
 */
package digital.simply.goalsandtasks.model;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.ui.GoalsAndTasksApp;

public class StatusGT {

    static final String TAG = "Status Class";

    private int id;
    private String name;
    private int rank;

    /**
     * Leaves id at its default of 0, so a status built this way does not match any of the six
     * fixed statuses under isSame.
     */
    public StatusGT(String name, int rank) {
        this.name = name;
        this.rank = rank;
    }

    public StatusGT(int id, String name, int rank) {
        super();

        this.id = id;
        this.name = name;
        this.rank = rank;
    }

    /**
     * Each factory needs the application context to be available when it is called, and the name
     * it stores is in whatever language the resources resolve to at that moment.
     */
    public static StatusGT getPriority() {
        StatusGT statusGT = new StatusGT(1, GoalsAndTasksApp.getContext().getString(R.string.priority),1);
        return statusGT;
    }
    public static StatusGT getAction() {
        StatusGT statusGT = new StatusGT(2, GoalsAndTasksApp.getContext().getString(R.string.action),2);
        return statusGT;
    }
    public static StatusGT getWaiting() {
        StatusGT statusGT = new StatusGT(3, GoalsAndTasksApp.getContext().getString(R.string.waiting),3);
        return statusGT;
    }
    public static StatusGT getDone() {
        StatusGT statusGT = new StatusGT(4, GoalsAndTasksApp.getContext().getString(R.string.done),4);
        return statusGT;
    }
    public static StatusGT getDeleted() {
        // Rank does not follow the id here: Deleted has id 5 but rank 100, and Canceled has id 6
        // but rank 90, so ordering by rank puts both after Done (rank 4).
        StatusGT statusGT = new StatusGT(5, GoalsAndTasksApp.getContext().getString(R.string.deleted),100);
        return statusGT;
    }
    public static StatusGT getCanceled() {
        StatusGT statusGT = new StatusGT(6, GoalsAndTasksApp.getContext().getString(R.string.canceled),90);
        return statusGT;
    }

    //  Pass the statusID --> get the status
    public static StatusGT getStatusWithID(int statusID) {
        // Starts from Action so that an id outside 1 to 6 falls through the switch unchanged, for
        // example 0 or 7 both give the Action status.
        StatusGT status = getAction();
        switch(statusID) {
            case 1:
                status = getPriority();
                break;
            case 2:
                status = getAction();
                break;
            case 3:
                status = getWaiting();
                break;
            case 4:
                status = getDone();
                break;
            case 5:
                status = getDeleted();
                break;
            case 6:
                status = getCanceled();
                break;
        }
        return status;
    }







    @Override
    public String toString() {
        return "Status [id=" + Integer.toString(id) + ", name=" + name + ", rank=" + Integer.toString(rank) +  "]";
    }

    public int getId() {
        return id;
    }
    public void setId(int id) {
        this.id = id;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public int getRank() {
        return rank;
    }
    public void setRank(int rank) {
        this.rank = rank;
    }

    /**
     * Matches only when id, name and rank are all equal, so two statuses with the same id but
     * names resolved in different languages are not the same. If this name or checkSt is null, the
     * comparison throws a NullPointerException.
     */
    public Boolean isSame(StatusGT checkSt) {
        if (this.id == checkSt.getId()
                && this.name.equals(checkSt.getName())
                && this.rank == checkSt.getRank() ) {
            return true;
        } else {
            return false;
        }
    }
}
