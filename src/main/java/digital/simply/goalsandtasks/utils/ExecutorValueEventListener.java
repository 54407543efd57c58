/*
 * Adapts a Firebase ValueEventListener so that both callbacks run on an Executor supplied by the
 * caller rather than on the thread that delivers them. The final onDataChange and onCancelled only
 * wrap the snapshot or error in a Runnable and hand it over. Subclasses put their work in the two
 * abstract methods.
 */
package digital.simply.goalsandtasks.utils;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.concurrent.Executor;

public abstract class ExecutorValueEventListener implements ValueEventListener {

    protected final Executor executor;

    public ExecutorValueEventListener(Executor executor) {
        this.executor = executor;
    }

    @Override
    public final void onDataChange(final DataSnapshot dataSnapshot) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                onDataChangeExecutor(dataSnapshot);
            }
        });
    }

    @Override
    public final void onCancelled(final DatabaseError databaseError) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                onCancelledExecutor(databaseError);
            }
        });
    }

    /**
     * Runs on the executor, so any ordering against other work follows that executor's policy.
     */
    protected abstract void onDataChangeExecutor(DataSnapshot dataSnapshot);

    protected abstract void onCancelledExecutor(DatabaseError databaseError);
}
