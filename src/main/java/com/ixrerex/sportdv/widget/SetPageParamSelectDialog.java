package com.ixrerex.sportdv.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrerex.sportdv.R;

import org.json.JSONArray;

/**
 * The settings page's option picker: a titled single-choice list with the current one checked. A
 * tap reports the setting's tag (given with setTag) and the index; the caller dismisses the
 * dialog.
 */
public class SetPageParamSelectDialog extends Dialog implements AdapterView.OnItemClickListener {
    private Context gContext;
    private TextView tv_title;
    private ListView lst_params;
    private ArrayAdapter<String> adapter;
    private String gTag = "";

    private SetPageParamSelectCallback callback;

    public SetPageParamSelectDialog(Context context, int theme) {
        super(context, theme);
        gContext = context;
        initView();
    }

    private void initView() {
        setContentView(R.layout.layout_setpageparamselectdialog);
        tv_title = findViewById(R.id.tv_title);
        lst_params = findViewById(R.id.lst_params);
        adapter = new ArrayAdapter<>(gContext, android.R.layout.simple_list_item_single_choice);
        lst_params.setAdapter(adapter);
        lst_params.setOnItemClickListener(this);

        // Full screen width, centred, as the mode dialogs.
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setGravity(Gravity.CENTER);

        onWindowAttributesChanged(lp);
    }

    public void setTitleText(String title) {
        tv_title.setText(title);
    }

    /**
     * The setting this dialog changes; handed back with the chosen index.
     */
    public void setTag(String tag) {
        gTag = tag;
    }

    /**
     * The option labels; null leaves the list empty.
     */
    public void setLstParams(JSONArray values) {
        adapter.clear();
        if (values != null) {
            for (int i = 0; i < values.length(); i++) {
                adapter.add(values.optString(i));
            }
        }
    }

    /**
     * Checks the option at index; call after setLstParams.
     */
    public void setIndexSelected(int index) {
        if (index >= 0 && index < adapter.getCount()) {
            lst_params.setItemChecked(index, true);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (callback != null) {
            callback.respSelectedIndex(gTag, position);
        }
    }

    public void setSetPageParamSelectCallback(SetPageParamSelectCallback callback) {
        this.callback = callback;
    }

    public interface SetPageParamSelectCallback {
        void respSelectedIndex(String tag, int index);
    }
}
