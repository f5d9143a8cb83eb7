package co.com.fentator.commons.utils.dialogs;

import java.util.List;

/**
 * DialogListener that does nothing; override the answers needed.
 */
public class DialogAdapter implements DialogListener {
    @Override
    public void onOK(List<String> extra_responses) {
    }

    @Override
    public void onNO(List<String> extra_responses) {
    }
}
