/*
 * Shows the alarm message passed in the "message" extra, or the default alarm string when it is
 * missing or empty. The button stops the ringing through ReservationAlarmService.dismiss and then
 * closes the screen.
 */
package kr.co.mivato.widget;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/** Full-screen alarm screen, opened by the ringing notification; its button stops the ringing. */
public class AlarmRingingActivity extends Activity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); setContentView(R.layout.activity_alarm_ringing);
        String message = getIntent().getStringExtra("message");
        TextView text = findViewById(R.id.alarm_message);
        if (message == null || message.isEmpty()) text.setText(R.string.alarm_message); else text.setText(message);
        findViewById(R.id.dismiss_alarm).setOnClickListener(view -> { ReservationAlarmService.dismiss(this); finish(); });
    }
}
