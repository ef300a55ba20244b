/*
 * Previews each public field of VmgFields whose name starts with vmg_ in a list backed by
 * DemoImageAdapter. Two buttons change the adapter's scale. onCreate collects the field names by
 * reflection, styles the list and attaches the adapter. Each click changes the scale by 10 in one
 * direction and shows the adapter's scalePercent as a whole percentage.
 */
package ru.talvovan.app_288000036641;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import marks.VmgFields;

import app.forum.adapter.DemoImageAdapter;

import java.lang.reflect.Field;
import java.util.ArrayList;

import app.ui.ListStyler;
import app.ui.Logger;

public class VMGDemoActivity extends BaseActivity implements View.OnClickListener
{

    private DemoImageAdapter demoImageAdapter;

    private TextView currentValueView;

    //----------------------------------------------------------------------------------------------
    private ArrayList<String> listVmgFields()
    {
        ArrayList<String> result = new ArrayList<>();

        // getFields returns public fields only, inherited ones included, in no guaranteed order;
        // names without the vmg_ prefix are skipped, and an exception for one field is logged
        // without stopping the loop.
        for ( Field f : VmgFields.class.getFields() )
        {
            try
            {
                String fieldName = f.getName();
                if ( fieldName != null && fieldName.startsWith( "vmg_" ) )
                {
                    result.add( fieldName );
                }
            }
            catch ( Exception e )
            {
                Logger.logException( e );
            }
        }

        return result;
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void invalidateActionBar()
    {
        super.invalidateActionBar();

        this.setActionBarTitle( "VMG-ресурсы" );

        this.refreshActionBar();
    }

    @Override
    public void onClick( View aView )
    {
        switch ( aView.getId() )
        {
            case R.id.vmgDemoBtnInc:
                // The label shows whatever changeScale leaves in scalePercent, rounded to a whole
                // number, e.g. 110.0 is shown as 110%.
                this.demoImageAdapter.changeScale( 10.0F );
                this.currentValueView.setText( String.format( "%.0f%%", this.demoImageAdapter.scalePercent ) );
                break;

            case R.id.vmgDemoBtnDec:
                this.demoImageAdapter.changeScale( -10.0F );
                this.currentValueView.setText( String.format( "%.0f%%", this.demoImageAdapter.scalePercent ) );
                break;
        }
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        this.setContentView( R.layout.activity_vmg_demo );

        this.currentValueView = (TextView)this.findViewById( R.id.vmgDemoCurrValue );

        Button btnInc = (Button)this.findViewById( R.id.vmgDemoBtnInc );
        Button btnDec = (Button)this.findViewById( R.id.vmgDemoBtnDec );

        // Both buttons share onClick, which tells them apart by view id.
        btnInc.setOnClickListener( this );
        btnDec.setOnClickListener( this );

        ListView listView = (ListView)this.findViewById( R.id.vmgDemoListView );
        ListStyler.apply( listView, this, true );

        // The collected field names are the adapter's whole data set, so an empty result gives an
        // empty list.
        ArrayList<String> iterable = this.listVmgFields();
        this.demoImageAdapter = new DemoImageAdapter( this, iterable );

        listView.setAdapter( this.demoImageAdapter );
    }

}
