/*
 * Declares a CoffeeShop subclass that adds no fields or methods of its own.
 */
package com.norrivik.coffeef2p;

import com.norrivik.thirdpartylibs.CoffeeShop;

public class CoffeeF2P extends CoffeeShop {

}
