package fr.crochetou;

import android.app.Activity;

/** The app's launcher activity; its screens are not part of this project. */
public class MainActivity extends Activity {
}
