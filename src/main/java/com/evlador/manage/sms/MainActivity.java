/*
 * Opens the app database, lists each message_map row through fetchConversations as a two-line item
 * (name above folder), and closes the database in onDestroy. The "first_lunch" extra adds a toast
 * with the number of rows listed.
 */
package com.evlador.manage.sms;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.evlador.manage.sms.database.MessageMap;

public class MainActivity extends AppCompatActivity {

    private MessageMap messageMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        messageMap = new MessageMap(getApplicationContext());
        messageMap.open();
        // Flags 0 registers no content observer, so the list keeps the rows it had at creation;
        // CursorAdapter needs an _id column, which fetchConversations selects as m._id.
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2,
                messageMap.fetchConversations(), new String[]{"name", "folder"},
                new int[]{android.R.id.text1, android.R.id.text2}, 0);
        ((ListView) findViewById(R.id.list)).setAdapter(adapter);
        if (getIntent().getBooleanExtra("first_lunch", false)) {
            Toast.makeText(this, adapter.getCount() + " conversations sorted into folders", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        messageMap.close();
        super.onDestroy();
    }
}
