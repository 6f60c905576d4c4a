/*
 * Holds constant tables for analytics tracking: property id strings per tracker, e-commerce
 * defaults, and enums that name event categories, actions, labels, parameters, custom dimensions
 * and metrics. getPropertyId is the only method with logic, mapping a TrackerName to one property
 * id. TrackerDimension and TrackerMetric each pair a parameter name with a numeric index, which is
 * read through getParamID and getIndex.
 */
package com.norrivik.analytics.impl;

import android.content.Context;

public class GAEventTracker {
    /**
     * getPropertyId returns one of these five strings depending on the TrackerName.
     */
    private static final String PROPERTY_ID = "UA-00000000-1";
    private static final String PROPERTY_ID_SPECIAL = "UA-00000000-2";
    private static final String PROPERTY_ID_PREMIUM = "UA-00000001-2";
    private static final String PROPERTY_ID_PREMIUM_SPECIAL = "UA-00000001-8";
    private static final String PROPERTY_ID_AUXILIARY = "UA-00000001-1";

    /**
     * E-commerce defaults: currency code, zero tax and shipping, and a quantity of one per item.
     */
    private static final String ECOMMERCE_CURRENCY =	"USD";

    private static final double ECOMMERCE_TAX_TOTAL	=	0.0;
    private static final double ECOMMERCE_SHIPPING_COST =	0.0;

    private static final double ECOMMERCE_COMMISION	=	0.3;
    private static final long ECOMMERCE_QUANTITY = 1;

	enum	UserType
	{
		Free,
		Payer
	}

	/**
	 * Each constant is resolved by getPropertyId, and a constant added here without its own case
	 * falls through to PROPERTY_ID.
	 */
	public enum	TrackerName
    {
        APP_TRACKER,
        APP_TRACKER_SPECIAL,
        APP_TRACKER_PREMIUM,
        APP_TRACKER_PREMIUM_SPECIAL,
        APP_TRACKER_AUXILIARY

    }

	/**
	 * The property id that the tracker of the given name reports to.
	 */
	public static String getPropertyId(TrackerName trackerName)
	{
		// APP_TRACKER has no case and reaches default, so it gets PROPERTY_ID, while for example
		// APP_TRACKER_PREMIUM returns PROPERTY_ID_PREMIUM. A null trackerName makes the enum
		// switch throw NullPointerException.
		switch (trackerName)
		{
			case APP_TRACKER_SPECIAL: return PROPERTY_ID_SPECIAL;
			case APP_TRACKER_PREMIUM: return PROPERTY_ID_PREMIUM;
			case APP_TRACKER_PREMIUM_SPECIAL: return PROPERTY_ID_PREMIUM_SPECIAL;
			case APP_TRACKER_AUXILIARY: return PROPERTY_ID_AUXILIARY;
			default: return PROPERTY_ID;
		}
	}
	
	/**
	 * Indexes run 1 to 20 in declaration order without gaps, but paramID is not unique: UserLevel
	 * and LevelTotal both use "level_num" (indexes 6 and 10), so only the index tells them apart.
	 */
	enum	TrackerDimension
	{
        DayOfPlay			("days_num", 1),
		SessionsCount		("sessions_num", 2),
		PurchaseID 			("purchase_id", 3),
		PlayerType			("user_type", 4),
		PurchaseSum			("purchase_count", 5),
		UserLevel			("level_num", 6),
		Timing				("timing", 7),
		DeviceID			("userId", 8),
		Rooted		        ("rooted", 9),
		LevelTotal	        ("level_num", 10),
        Crystals            ("crystals", 11),
        Money               ("money", 12),
		Cheater             ("cheater", 13),
		IDFA				("idfa", 14),
		TownId				("townId", 15),
		StartCrystals		("startCrystals", 16),
        StartMoney		    ("startMoney", 17),
		Tickets				("ticketsCount", 18),
		TrafficSource		("trafficSource",19),
		LeaguNumber			("league_num",20);
		
		
    	/**
    	 * Both fields are set once in the constructor and exposed read-only through the getters
    	 * below.
    	 */
    	private	String	paramID;
    	private	int index;
    	
    	TrackerDimension(String paramID, int index){
    	    this.paramID	=	paramID;
    	    this.index		=	index;
    	}

    	protected	String	getParamID()
		{
    		return this.paramID;
    	}

    	protected	int	getIndex()
		{
    		return  this.index;
    	}

	}
	
	/**
	 * Metric indexes form their own series starting at 1, separate from the dimension indexes.
	 * XPLevel shares the "level_num" name with two dimensions.
	 */
	enum	TrackerMetric
	{
        XPLevel         ("level_num", 1),
		PurchasesTotal	("purchases_total_sum", 2);
		
		
    	private	String	paramID;
    	private	int index;
    	
    	TrackerMetric(String paramID, int index){
    	    this.paramID	=	paramID;
    	    this.index		=	index;
    	}

    	protected	String	getParamID()
    	{
    		return this.paramID;
    	}

    	protected int getIndex()
    	{
    		return  this.index;
    	}

	}
	
	/**
	 * Category values. Names such as Payment_ keep their trailing underscore exactly as declared.
	 */
	enum	GACategory
	{
		Gameplay,
		Tutorial,
		Shop,
		Social,
		Feature,
		Story,
		Additional,
		Quiz,
		Spices,
		Chest,
		Boost,
		Perk,
		Filter,
		Item,
		Earning,
		Drop,
		Service,
		Achievement,
		Ladder,
		VIP,
		Payment_,
		Offer,
		Town,
		Cheater,
		Promo,
		Festival_done,
		Festival_get,
		Subscription_iap,
		Open_devices_market,
		Spending,
        TownSpending,
        TownEarning,
		Cloakroom,
		DeviceInfo,
		DailyAward,
		Tech,
		MarketingEvents,
		EventProcessor
	}

	/**
	 * Action values used alongside GACategory and GALabel.
	 */
	enum GAAction
    {
		Init,
		Start,
		StartAgain,
		Finish,
		Repeat,
		Additional,
		Open,
		OpenGifts,
		Reject,
		Reject_,
		Return,
		Support,
		Add,
		Refer,
		Rate,
		Restart,
		Login,
		Start_infoStep,
		LevelAchieve,
		ItemBuy,
		ItemForCoins,
		LevelUp,
		ItemDelete,
		PurseClick,
		PurseBuy,
		PurseMore,
		PurseMoreBuy,
		FirstBuy,
		NextBuy,
		ConvertOk,
		ConvertDeny,
		DailyAward,
		Purchase,
		RecipeBuy,
		Custom,
		ManualService,
		RecipeDiscover,
		Dice,
		Order_Reward_,
		Order_Start_,
		Order_Refresh,
		Order_Complete,
		Get_,
		Open_,
		BuyPlace,
		Buy_,
		Time_,
		BoostTiming,
		Upgrade,
		Earn_,
		Dismissal,
		Click,
		OpenLadder,
		Gain,
		Step_,
		Town_Order_Complete,
		Create,
		Accept,
		Decline,
		Leave,
		OpenDevices,
		ServerError,
		Dossier,
		ChangeClothes,
		ProcessorArch,
		Dialog,
		Change,
		Event_Order_Start,
		Event_Order_Complete,
		ViewVideoAd
	}

	/**
	 * Label values. Level_ and label keep their spelling as declared.
	 */
	enum GALabel
	{
		Game,
		MainTutorial,
		Support,
		custom_event,
		Email,
		Rooted,
		Play,
		Level_,
		Open,
		Close,
		label
	}

	/**
	 * Parameter names, written in lowercase with underscores so that each constant's name matches
	 * its key form.
	 */
	enum GAParams
    {
		finished_tutorial_id,
		iap_price,
		level_num,
		purchase_id,
		reason,
		social_net,
		item,
		item_id,
		score,
		fact_id,
        recipe_id,
        quest_id,
        day,
        device_id,
        text_id,
        item_price_crystals,
        coins_number,
        source_id,
        question_id,
        correct,
        dialog_id,
		is_tutorial,
		stake_coins,
		stake_crystals,
		win_lose,
		order_id,
		experience,
		coins,
		total_crystals,
		price,
		waiters_count,
		type,
		source,
		award,
		count,
		id,
		num,
		device,
		perk_id,
		item_sku,
		item_action,
		price_crystall,
		value,
        achieve_id,
        crystals_count,
        m_coins_amount,
		achieve_level,
        staff_id,
        staff_level,
        ladder_id,
        level,
        money_count,
        step_num,
        offer_id,
        vip_level,
        facebook_id,
        code,
        stars,
		boost_id,
        is_automatic,
		is_special_offer,
		level_type,
		destination,
		error,
		coins_amount,
		processor_architecture,
		try_number,
		set_id,
		number,
		action,
		place,
		param
	}

	/**
	 * Package-private Android context; nothing in this class assigns it.
	 */
	Context context;
}
