package mobi.evvato.widgets;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import mobi.evvato.R;

/**
 * The search row above a list: a search field, a cancel control and an optional add button.
 * Built for the holder it is added to; reports typing, cancel and keyboard changes to its HListener.
 */
public class ListSearchHeader extends LinearLayout {

    private HListener listener;
    private LinearLayout holder;
    private EditText etSearch;
    private TextView tvCancel;
    private boolean canceling;

    public ListSearchHeader(Context context, HListener listener, LinearLayout holder, boolean withAdd,
                            View.OnClickListener addClick, boolean focusOnStart) {
        super(context);
        this.listener = listener;
        this.holder = holder;
        setOrientation(HORIZONTAL);
        setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        LayoutInflater.from(context).inflate(R.layout.list_search_header, this, true);

        etSearch = (EditText) findViewById(R.id.etSearch);
        tvCancel = (TextView) findViewById(R.id.tvSearchCancel);
        TextView tvAdd = (TextView) findViewById(R.id.tvSearchAdd);

        tvAdd.setVisibility(withAdd ? View.VISIBLE : View.GONE);
        tvAdd.setOnClickListener(addClick);

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateCancel();
                if (!canceling) {
                    ListSearchHeader.this.listener.onSearch(s.toString());
                }
            }
        });

        etSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                updateCancel();
                if (hasFocus) {
                    showSoftKeyboard();
                } else {
                    hideSoftKeyboard();
                }
            }
        });

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        updateCancel();
        if (focusOnStart) {
            post(new Runnable() {
                @Override
                public void run() {
                    etSearch.requestFocus();
                }
            });
        }
    }

    public boolean isSearching() {
        return etSearch.getText().length() > 0;
    }

    private void cancel() {
        canceling = true;
        etSearch.setText("");
        canceling = false;
        // hand the focus to the holder; losing it hides the keyboard
        holder.setFocusableInTouchMode(true);
        holder.requestFocus();
        if (etSearch.hasFocus()) {
            hideSoftKeyboard();
        }
        updateCancel();
        listener.onSearchCanceled();
    }

    private void updateCancel() {
        tvCancel.setVisibility(etSearch.hasFocus() || etSearch.getText().length() > 0 ? View.VISIBLE : View.GONE);
    }

    private void showSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(etSearch, InputMethodManager.SHOW_IMPLICIT);
        }
        listener.showKeyboard();
    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
        }
        listener.hideKeyboard();
    }

    public interface HListener {
        void onSearch(String text);

        void onSearchCanceled();

        void showKeyboard();

        void hideKeyboard();
    }
}
