/*
 * Restricts a numeric text field to values between two bounds with at most two decimal places.
 * filter rebuilds the text as it would read after the edit and parses it. It returns null to
 * accept the edit or an empty string to drop it.
 */
package digital.simply.goalsandtasks.utils;

import android.text.InputFilter;
import android.text.Spanned;

import digital.simply.goalsandtasks.ui.GoalNewEditActivityType;

public class InputFilterMinMax implements InputFilter {


    private Double min;
    private Double max;
    private GoalNewEditActivityType activity;
    private String info;




    public InputFilterMinMax(Double min, Double max) {
        this.min = min;
        this.max = max;

    }

    public InputFilterMinMax(String min, String max) {
        this.min = Double.parseDouble(min);
        this.max = Double.parseDouble(max);

    }

    public InputFilterMinMax(String min, String max, GoalNewEditActivityType activity, String info) {
        this.min = Double.parseDouble(min);
        this.max = Double.parseDouble(max);
        this.activity = activity;
        this.info = info;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

        //A lone decimal point becomes "0."
        if ((dest.toString()+source.toString()).equals(".")){return "0.";}

            try {
                // Splices source into dest in place of the replaced range dstart..dend: dest
                // "12.5" with dstart=dend=4 and source "7" gives "12.5" + "7" = "12.57".
                String destToIndex = dest.toString().substring(0, dstart);
                String destFromIndex = dest.toString().substring(dend, dest.toString().length());
                String destCombined = destToIndex + destFromIndex;
                String destCombinedWithSourceInCorrectIndex = destCombined.substring(0, dstart) + source.toString() + destCombined.substring(dstart, destCombined.length());

                // Text that does not parse throws and falls through to the empty-string return, so
                // the edit is refused; deleting the only character of "5" yields "", which is
                // refused.
                Double input = Double.parseDouble(destCombinedWithSourceInCorrectIndex);
                if (isInRange(min, max, input)) {
                    if ((isInPrecision(destCombinedWithSourceInCorrectIndex))) {
                        return null;
                    }
                    else{return "";}
                }
                else {
                    callback();
                }
            } catch (NumberFormatException nfe) { }
        return "";
    }

    private boolean isInPrecision(String inputCombinedWithSource) {
        int indexOfDecimalPoint = inputCombinedWithSource.indexOf('.');
        if (indexOfDecimalPoint < 0) {
            return true;
        }
        //value after decimal point
        int afterDecimalPoint = inputCombinedWithSource.length() - indexOfDecimalPoint - 1;

        // At most two digits after the point: "3.14" passes and "3.141" is rejected.
        final int precision = 2;

        return afterDecimalPoint <= precision;

    }



    private boolean isInRange(Double rangeStart, Double rangeEnd, Double inputValue) {
        // The bounds may be given in either order, and both ends are inclusive.
        return rangeEnd > rangeStart ? inputValue >= rangeStart && inputValue <= rangeEnd : inputValue >= rangeEnd && inputValue <= rangeStart;
    }

    private void callback() {

    }

}
