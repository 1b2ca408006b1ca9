package net.jaldanix.Gtracker_Wizard_SDH125;

import androidx.appcompat.app.AppCompatActivity;

/** The wizard's next screen after the entry screen; nothing here says what it shows. */
public class RemoteReminderActivity extends AppCompatActivity {
}
