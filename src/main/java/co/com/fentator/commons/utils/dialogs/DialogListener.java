package co.com.fentator.commons.utils.dialogs;

import java.util.List;

/**
 * Answers of a DialogBuilder dialog; the lists hold the texts of its fields in order.
 */
public interface DialogListener {
    void onOK(List<String> extra_responses);

    void onNO(List<String> extra_responses);
}
