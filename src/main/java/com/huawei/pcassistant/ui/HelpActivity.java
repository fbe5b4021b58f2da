/*
 * Shows the help screen with two collapsible sections; clicking a section's arrow image shows or
 * hides its text.
 */
package com.huawei.pcassistant.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.pcassistant.R;

/**
 * 帮助界面
 * 
 */
public class HelpActivity extends BaseActivity
{

    private ImageView useImage = null;

    private TextView useInfoText = null;

    private ImageView pairImage = null;

    private TextView pairInfoText = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        setToolbarFromRes(R.string.help, true, false);
        setupViews();
    }

    

    /**
     * Each click reads the current visibility of the section's text and passes it to toggleInfo
     * with the matching image and text.
     */
    private void setupViews()
    {
        useInfoText = findViewById(R.id.pc_assistant_use_info);
        useImage = findViewById(R.id.img_pc_assistant_use);
        useImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                toggleInfo(useInfoText.getVisibility(),useImage,useInfoText);
                
            }
        });
        
        pairInfoText = findViewById(R.id.device_pair_info);
        pairImage = findViewById(R.id.img_device_pair);
        pairImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                toggleInfo(pairInfoText.getVisibility(),pairImage,pairInfoText);
                
            }
        });
    }
    
    /**
     * Only GONE counts as collapsed: it expands the text and switches to arrow_down. VISIBLE or
     * INVISIBLE collapse the text to GONE and switch to arrow_up. A null theme loads the drawable
     * without theme attributes.
     */
    private void toggleInfo(int visibility,ImageView img,TextView text){
        if (visibility == View.GONE)
        {
            text.setVisibility(View.VISIBLE);
            img.setImageDrawable(getResources().getDrawable(R.drawable.arrow_down,null));
        }
        else
        {
            text.setVisibility(View.GONE);
            img.setImageDrawable(getResources().getDrawable(R.drawable.arrow_up,null));
        }
    }
}
