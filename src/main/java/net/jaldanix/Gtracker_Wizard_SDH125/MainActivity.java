package net.jaldanix.Gtracker_Wizard_SDH125;

import androidx.appcompat.app.AppCompatActivity;

/** The screen opened once auto-add has stored devices; nothing here says what it shows. */
public class MainActivity extends AppCompatActivity {
}
