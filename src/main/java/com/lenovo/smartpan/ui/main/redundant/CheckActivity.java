/*
 * Shows the duplicate-check entry screen: a title bar with a back action and two buttons, one
 * opening RedundantActivity and the other opening SomeRedunActivity, each started with a plain
 * intent that carries no extras.
 */
package com.lenovo.smartpan.ui.main.redundant;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.lenovo.smartpan.R;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.widget.TitleBackLayout;

public class CheckActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_duplicate_check);

        initViews();
    }

    private void initViews() {
        TitleBackLayout titleBackLayout = $(R.id.layout_title);
        titleBackLayout.setOnClickBack(this);
        titleBackLayout.setTitle(R.string.item_tool_duplicate);

        // Because no "files" extra is put on this intent, RedundantActivity keeps an empty path
        // list and sends its queries without any path scope.
        Button checkAllBtn = $(R.id.all_file_redundant, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CheckActivity.this, RedundantActivity.class);
                startActivity(intent);
            }
        });

        Button checkSelectedBtn = $(R.id.select_file_redundant, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CheckActivity.this, SomeRedunActivity.class);
                startActivity(intent);
            }
        });

    }
}
