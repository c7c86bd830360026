/*
 * The app's launch activity, which getLaunchIntentForPackage resolves, so that taps on both
 * notifications open the app. The screens are drawn by the app's Dart side, which this repository
 * does not hold, so the activity has no body of its own.
 */
package app.push

import android.app.Activity

/** Активность запуска приложения: экраны рисует Dart-часть, здесь тела нет. */
class MainActivity : Activity()
