package digital.simply.goalsandtasks.ui;

/**
 * An activity which holds a list of goals.
 */
public class GoalListActivity extends GoalEditingActivityType {

}
