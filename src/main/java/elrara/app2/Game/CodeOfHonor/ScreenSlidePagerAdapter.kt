package elrara.app2.Game.CodeOfHonor

import android.support.v4.app.FragmentManager

import elrara.app2.R

/**
 * The code of honor's plain text pages, one per item of codeofhonor_pages.
 */
class ScreenSlidePagerAdapter(fm: FragmentManager, count: Int) : elrara.app2.FirstMeetScreens.ScreenSlidePagerAdapter(fm, count, R.array.codeofhonor_pages)
