/*
 * Activity entry point that takes all its behaviour unchanged from GreenCityActivity.
 */
package com.norrivik.coffeef2p;

import com.norrivik.thirdpartylibs.GreenCityActivity;

public class GreenCity extends GreenCityActivity {

}
