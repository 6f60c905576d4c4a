/*
 * Bridges an in-app billing library to native code: it reads store keys and product mappings from
 * a raw XML resource, sets up an OpenIabHelper, launches purchase flows and hands each outcome to
 * native callbacks run on the GL thread. onCreate must parse the XML before initialize builds the
 * helper, because the options builder only collects keys during parsing. After setup succeeds, a
 * timer queries the inventory once, and the inventory listener reports prices and then matches
 * returned purchases against payment records in DatabaseHelper. It asks native code to verify
 * those purchases and consumes ones already verified. Static methods route calls to the last
 * constructed instance kept in mThis.
 */
package com.norrivik.payment.openiab;

import android.content.Context;
import android.content.Intent;

import com.norrivik.thirdpartylibs.CoffeeShop;
import com.norrivik.thirdpartylibs.DatabaseHelper;
import com.norrivik.thirdpartylibs.Log;
import com.norrivik.thirdpartylibs.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.onepf.oms.OpenIabHelper;
import org.onepf.oms.SkuManager;
import org.onepf.oms.SkuMappingException;
import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;
import org.onepf.oms.appstore.googleUtils.SkuDetails;
import org.onepf.oms.util.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OpenIABPaymentSystem
{
    /**
     * Characters from which tryBuy draws its random developer payload.
     */
    private final String ALPHABET         = "!#$&()*+-=.0123456789qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM?";
    private final String CLASS_TAG       = "[OpenIAB]";
    /**
     * Element names of store nodes in the stores XML; they are looked up as keys of
     * mHelperMapping.
     */
    private final String GOOGLE_XML_NAME = "google";
    private final String AMAZON_XML_NAME = "amazon";
    private final String YANDEX_XML_NAME = "yandex";
    private final String FORTUMO_XML_NAME = "fortumo";
    private final String SAMSUNG_APP_XML_NAME = "samsungapp";
    private final String NOKIA_XML_NAME = "nokia";
    private final String APPLAND_XML_NAME = "appland";
    private final String SLIDEME_XML_NAME = "slideme";
    /**
     * Names of the root children and of the attributes read from the stores XML.
     */
    private final String KEYS_NODE        = "keys";
    private final String PURCHASES_NODE   = "purchases";
    private final String PAYMENT_TAG      = "payment";
    private final String KEY_ATTR         = "key";
    private final String PAYMENTNAME_ATTR = "name";
    private final String BILLINGCODE_ATTR = "billingCode";
    private final String SUBSCRIPTION_ATTR = "isSubscription";

    /**
     * Supplies resources, the purchase-flow activity, the database helper and runOnGLThread for
     * native callbacks.
     */
    private CoffeeShop                            mContext = null;
    private OpenIabHelper                                 mHelper;
    /**
     * Request code passed to every purchase flow so the helper can recognise the matching activity
     * result.
     */
    static final int                                  RC_REQUEST = 10001;
    /**
     * Set true only in the successful setup callback; onCreate parses only while it is false, and
     * isAvailable requires it.
     */
    private boolean                                   mIsInititalize = false;
    /**
     * Collects store keys during parseStoresKey; initialize builds the helper options from it, so
     * keys added after initialize have no effect.
     */
    private OpenIabHelper.Options.Builder     mOptionBuilder = new OpenIabHelper.Options.Builder();
    /**
     * Maps an XML store element name to an OpenIAB store constant; the constructor puts exactly
     * one entry.
     */
    private Map<String, String>               mHelperMapping = new HashMap<String, String>();
    /**
     * Internal payment name to store billing code, only for payments whose isSubscription
     * attribute is "1".
     */
    private Map<String, String>               mSubscriptionSku = new HashMap<String, String>();
    /**
     * Last constructed instance, used by the static entry points and by verificationCallback.
     */
    private static OpenIABPaymentSystem             mThis;
    private Timer                                     mOpenIABTimer = null;
    /**
     * Delay in milliseconds before the inventory query and before each setup retry.
     */
    static final long                                 UPDATE_TIMER = 2000;

    public OpenIABPaymentSystem(CoffeeShop context)
    {
        // Only one store is mapped: a play_market_version string that parses as true, ignoring
        // case, selects the Google entry and anything else selects the Amazon entry, so XML nodes
        // for every other store are later skipped.
        if(Boolean.parseBoolean(context.getResources().getString(R.string.play_market_version)))
            mHelperMapping.put(GOOGLE_XML_NAME, OpenIabHelper.NAME_GOOGLE);
        else
            mHelperMapping.put(AMAZON_XML_NAME, OpenIabHelper.NAME_AMAZON);

        mContext = context;
        // A later construction replaces this, redirecting every static call to the newer instance.
        mThis    = this;
    }

    /**
     * Adds one store key to mOptionBuilder for each child of the keys node whose element name is
     * mapped in mHelperMapping and whose key attribute is non-empty. Whitespace text children have
     * no attributes and are skipped with the empty-description warning.
     */
    protected void parseStoresKey(Node node)
    {
        if (node == null)
        {
            Log.e(CLASS_TAG, "parseStoreKey: node is null");
            return;
        }
        NodeList list = node.getChildNodes();
        for (int i = 0; i < list.getLength(); i ++)
        {
            Node child_node = list.item(i);
            String node_name = child_node.getNodeName();
            NamedNodeMap attributes = child_node.getAttributes();
            if (attributes == null)
            {
                Log.w(CLASS_TAG, "Empty store description");
                continue;
            }
            Node key_attibute = attributes.getNamedItem(KEY_ATTR);
            if (key_attibute == null)
            {
                Log.w(CLASS_TAG, "No key added");
                continue;
            }
            String key = key_attibute.getNodeValue();
            if (key == null || key.isEmpty())
            {
                Log.e(CLASS_TAG, String.format("RSA for store %s key is null or empty", node_name));
                continue;
            }
            // Skipping here keeps keys of unmapped stores out of the options; with the single
            // mapping from the constructor, only nodes of the selected store add a key.
            String android_store_constant = mHelperMapping.get(node_name);
            if (android_store_constant == null)
            {
                Log.e(CLASS_TAG, String.format("No constant name for store id %s", node_name));
                continue;
            }
            mOptionBuilder.addStoreKey(android_store_constant, key );
            Log.d(CLASS_TAG, String.format("Key for store %s successfully added", node_name));
        }
    }

    /**
     * Registers each payment under its store: for a store node mapped in mHelperMapping, every
     * payment child with non-empty name and billingCode attributes is passed to SkuManager as
     * internal name, store constant and billing code. Payments flagged isSubscription="1" also go
     * into mSubscriptionSku, which tryBuy and purchaseProcessed consult and initialize sends as
     * the subscription list of the inventory query.
     */
    public void parsePurchases(Node node)
    {
        SkuManager sku_manager = SkuManager.getInstance();
        if (node == null)
        {
            Log.e(CLASS_TAG, "No purchases node defined");
            return;
        }

        NodeList store_list = node.getChildNodes();
        for (int store_index = 0; store_index < store_list.getLength(); store_index ++)
        {
            Node store_node = store_list.item(store_index);
            String store_name = store_node.getNodeName();
            String store_money_constant = mHelperMapping.get(store_name);
            if (store_money_constant == null)
            {
                Log.w(CLASS_TAG, String.format("No constant name for store id %s", store_name));
                continue;
            }
            NodeList payment_list = store_node.getChildNodes();
            for (int payment_index = 0; payment_index < payment_list.getLength(); payment_index ++)
            {
                Node payment_node = payment_list.item(payment_index);
                // Whitespace text nodes between elements also appear here, named "#text", and are
                // skipped with this warning.
                if (payment_node.getNodeName().equals(PAYMENT_TAG) == false)
                {
                    Log.w(CLASS_TAG, String.format("Illegal tag name for payment: %s", store_node.getNodeName()));
                    continue;
                }
                NamedNodeMap tag_attributes = payment_node.getAttributes();
                Node name_attribute = tag_attributes.getNamedItem(PAYMENTNAME_ATTR);
                if (name_attribute == null)
                {
                    Log.w(CLASS_TAG, "No name attibute defined");
                    continue;
                }
                if (name_attribute.getNodeValue().isEmpty())
                {
                    Log.w(CLASS_TAG, "Name attibute is empry");
                    continue;
                }
                Node sku_attribute = tag_attributes.getNamedItem(BILLINGCODE_ATTR);
                if (sku_attribute == null)
                {
                    Log.w(CLASS_TAG, "No billing code attibute defined");
                    continue;
                }
                if (sku_attribute.getNodeValue().isEmpty())
                {
                    Log.w(CLASS_TAG, "Billing code attibute is empty");
                    continue;
                }

                try
                {
                    sku_manager.mapSku(name_attribute.getNodeValue(), store_money_constant, sku_attribute.getNodeValue());
                    Log.d(CLASS_TAG, String.format("Payment %s successfully registered for store %s", name_attribute.getNodeValue(), store_name));
                }
                catch (SkuMappingException e)
                {
                }
                // The subscription flag is read even when mapSku threw, so such a payment can
                // still be marked as a subscription. Any value other than the exact string "1"
                // leaves it a regular product.
                Node subscription_attribute = tag_attributes.getNamedItem(SUBSCRIPTION_ATTR);
                if(subscription_attribute!=null && subscription_attribute.getNodeValue()!=null)
                {
                    String subscription_flag = subscription_attribute.getNodeValue();
                    if(subscription_flag.equals("1"))
                    {
                        mSubscriptionSku.put(name_attribute.getNodeValue(), sku_attribute.getNodeValue());
                    }
                }
            }
        }
    }


    /**
     * Parses the raw stores XML, sending the keys element to parseStoresKey and the purchases
     * element to parsePurchases in document order. Because mIsInititalize only turns true after
     * setup succeeds, a call made before then parses the document again.
     */
    public void onCreate( )
    {
        if(!mIsInititalize) {
            InputStream input_stream_stores = mContext.getResources().openRawResource(R.raw.stores);

            DocumentBuilderFactory db_factory = DocumentBuilderFactory.newInstance();
            Document doc = null;
            try {
                DocumentBuilder db_builder = db_factory.newDocumentBuilder();

                doc = db_builder.parse(input_stream_stores);
                Element element = doc.getDocumentElement();
                NodeList root_members = element.getChildNodes();
                for (int i = 0; i < root_members.getLength(); i++) {
                    Node root_node = root_members.item(i);
                    String tag_name = root_node.getNodeName();
                    if (tag_name.equals(KEYS_NODE)) {
                        parseStoresKey(root_node);
                        continue;
                    }
                    if (tag_name.equals(PURCHASES_NODE)) {
                        parsePurchases(root_node);
                        continue;
                    }

                    // Whitespace text between root elements also reaches this branch and is logged
                    // as an unsupported tag.
                    Log.e(CLASS_TAG, String.format("Unsupported tag: %s", tag_name));
                }
            } catch (Exception e) {
                // A parse or I/O failure stops the loop over root members; entries registered
                // before the failure stay in place.
                com.norrivik.thirdpartylibs.Error.processException(null, e);
            }
        }
    }// END onCreate method

    public void onStart( ){ }
    public void onResume( ){ }
    public void onPause( ){ }
    public void onStop( ){ }

    /**
     * Builds the helper from the options gathered by onCreate and starts its asynchronous setup,
     * unless isAvailable already reports a ready helper. On success the flag is set and one
     * inventory query is scheduled UPDATE_TIMER ms later; on failure the same delay schedules
     * another call to initialize, so setup is retried every two seconds until it succeeds.
     */
    public void initialize()
    {
        Log.e(CLASS_TAG, "initialize OpenIAB lib");

        try
        {
            if (isAvailable() == false)
            {
                Logger.setLoggable(Log.isDebug);

                mOptionBuilder.setVerifyMode(0);

                mOptionBuilder.setCheckInventory(true);
                mHelper = new OpenIabHelper(mContext, mOptionBuilder.build());

                mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                    public void onIabSetupFinished(IabResult result) {
                        if (result.isSuccess()) {
                            mIsInititalize = true;
                            mOpenIABTimer = new Timer("OpenIAB");
                            mOpenIABTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    // Product SKUs are always taken for the Google store constant,
                                    // whichever store is connected, while subscription SKUs come
                                    // from the billing codes in mSubscriptionSku.
                                    List<String> skuList = SkuManager.getInstance().getAllStoreSkus(OpenIabHelper.NAME_GOOGLE);

                                    try {
                                        // The true argument asks for SKU details of the listed
                                        // items, which mGotInventoryListener turns into price
                                        // updates.
                                        mHelper.queryInventoryAsync(true, skuList, (new ArrayList(mSubscriptionSku.values())), mGotInventoryListener);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, UPDATE_TIMER);
                            Log.d(CLASS_TAG, "In-app system successfully started");
                            Log.d(CLASS_TAG, String.format("Connected store: %s", mHelper.getConnectedAppstoreName()));
                        } else {
                            Log.e(CLASS_TAG, "Error during in-app system startup");
                            Log.e(CLASS_TAG, result.toString());
                            // retry setup after a delay
                            mOpenIABTimer = new Timer("OpenIAB");
                            mOpenIABTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    initialize();
                                }
                            }, UPDATE_TIMER);
                        }
                    }
                });
            }
        }catch(Exception e)
        {

        }
    }

    /**
     * Releases the helper and cancels the timer so no pending inventory query or setup retry fires
     * afterwards.
     */
    public void onDestroy( )
    {
        if( mHelper != null )
        {
            mHelper.dispose( );
        }

        if(mOpenIABTimer != null)
        {
            mOpenIABTimer.cancel();
            mOpenIABTimer = null;
        }
    }

    /**
     * Forwards every activity result to the helper, which matches the request code against the
     * flow it started with RC_REQUEST; before initialize creates the helper the result is dropped.
     */
    public void onActivityResult( Context context,
            int request,
            int opResultCode,
            Intent data )
    {

        if( mHelper != null )
        {
            mHelper.handleActivityResult( request,
                    opResultCode,
                    data );
        }
    }

    /**
     * Does nothing when no instance has been constructed yet.
     */
    public static void requestProductData()
    {
        if(mThis != null)
            mThis.initialize();
    }

    public static boolean isPurchaseSystemAvailable(){
        return (mThis != null) ? mThis.isAvailable() : false;
    }

    /**
     * Delegates to the registered instance, so the constructor must have run before this is
     * called.
     */
    public static boolean buy(String name, float mult) {
        return mThis.tryBuy(name, mult);
    }

    /**
     * Starts a purchase flow for an internal payment name and returns false only when the helper's
     * setup state is not 0; mHelper must already exist, so initialize has to have run. Otherwise
     * it returns true even if launching throws, in which case onCancel is queued instead. The
     * listener later saves a PaymentDescription for a successful or already-owned purchase and
     * calls onPurchase, onCancel or onError on the GL thread.
     */
    public boolean tryBuy(final String name, final float mult)
    {
        // A 32-character payload is built from ALPHABET; checkForVerify and checkForConsume later
        // pair stored and returned purchases by this payload together with store name and SKU.
        Random generator = new Random();
        String payload = "";
        for(int i =0;i<32;++i)
        {
            int index = generator.nextInt(ALPHABET.length()-1);
            payload = payload + ALPHABET.substring(index, index + 1);
        }

        if( mHelper.getSetupState() != 0)
        {
            return false;
        }

        IabHelper.OnIabPurchaseFinishedListener mInListener = new IabHelper.OnIabPurchaseFinishedListener()
        {
            @Override
            public void onIabPurchaseFinished(final IabResult result, final Purchase purchase) {
                try
                {
                    int prchase_response = result.getResponse();
                    Runnable callback_runnable = null;
                    switch(prchase_response)
                    {
                        // An already-owned item takes the success path too, so a new record is
                        // saved and onPurchase fires for it again.
                        case IabHelper.BILLING_RESPONSE_RESULT_OK:
                        case IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
                            final String purchaseName = purchase.getSku();
                            final String json = purchase.getOriginalJson();
                            final String signature = purchase.getSignature();
                            final DatabaseHelper db_helper = DatabaseHelper.getHelper(mContext);
                            PaymentDescription description = new PaymentDescription(purchase );
                            description.setPurchaseTime(System.currentTimeMillis());
                            // The record is saved before native code is told, so the returned row
                            // id can be passed to onPurchase and later back into consume.
                            final long id = db_helper.savePaymentDescription(description);
                            description.setInternalId(id);
                            Log.d("CLASS_TAG", "onIabPurchaseFinished internal_id: " + Long.toString(id));

                            callback_runnable = new Runnable() {
                                public void run() {
                                    // The multiplier is truncated toward zero, e.g. 2.9f arrives
                                    // as 2.
                                    onPurchase(purchaseName, (int) mult, id, signature, json);
                                }
                            };
                            break;
                        case IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED:
                        case IabHelper.IABHELPER_USER_CANCELLED:
                            callback_runnable = new Runnable() {
                                public void run() {
                                    onCancel(name);
                                }
                            };
                            break;
                        default:
                            callback_runnable = new Runnable() {
                                public void run() {
                                    onError(name, result.getResponse(), result.toString());
                                }
                            };
                            break;
                    }

                    // Exactly one callback is picked per result, and it runs on the GL thread
                    // rather than on the billing callback thread.
                    mContext.runOnGLThread(callback_runnable);
                }
                catch (Exception e)
                {

                }
            }
        };

        try
        {
            // The lookup uses the internal name, which is the key of mSubscriptionSku, so names
            // flagged as subscriptions in the XML get the subscription flow.
            if(mSubscriptionSku.containsKey(name))
            {
                mHelper.launchSubscriptionPurchaseFlow(mContext, name, RC_REQUEST, mInListener, payload);
            }
            else
            {
                mHelper.launchPurchaseFlow(mContext, name, RC_REQUEST, mInListener, payload);
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
            Runnable callback_runnable = new Runnable()
            {
                public void run()
                {
                    onCancel(name);
                }
            };
            mContext.runOnGLThread(callback_runnable);
        }

        return true;
    }

    public static void consume(long internal_id){
        mThis.purchaseProcessed(internal_id);
    }

    /**
     * Consumes the purchase stored under internal_id, or marks a subscription as handled. The
     * record's store SKU is turned back into the internal name through SkuManager and the
     * connected store, because mSubscriptionSku is keyed by internal name. Regular products are
     * consumed asynchronously, with ConsumeFinishListener given the id and database helper;
     * subscriptions are not consumed but saved with consume time 0.
     */
    public void purchaseProcessed(long internal_id)
    {
        try
        {
            Log.d("CLASS_TAG", "purchaseProcessed internal_id: " + Long.toString(internal_id));
            DatabaseHelper db_helper = DatabaseHelper.getHelper(mContext);
            PaymentDescription description = db_helper.getPaymentDescription(internal_id);
            if(description == null)
            {
                Log.d(CLASS_TAG, "error 1209");
                return;
            }

            Purchase purch = description.getPurchaseObject();
            if(purch == null)
            {
                Log.d(CLASS_TAG, "Payment description with null purchase object");
                return;
            }

            SkuManager sku_manager = SkuManager.getInstance();
            String temp_sku = sku_manager.getSku(mHelper.getConnectedAppstoreName(), purch.getSku() );
            if(!mSubscriptionSku.containsKey(temp_sku))
            {
                Log.d(CLASS_TAG, "consumeAsync");
                mHelper.consumeAsync(purch, new ConsumeFinishListener(internal_id, db_helper));
            }
            else
            {
                // Moving consume time off -1 keeps checkForConsume, whose filter selects records
                // with consume time -1, from picking this record up.
                description.setConsumeTime(0L);
                db_helper.savePaymentDescription(description);
            }
        }
        catch (Exception e) {
            com.norrivik.thirdpartylibs.Error.processException( e );
        }
    }
    
    /**
     * Records the verification result, current time and data on the payment stored under
     * internal_id and saves it under the same id; it reaches the context through mThis, so an
     * instance must exist.
     */
    private static void verificationCallback( long internal_id, int verify_result, String data )
    {
        Log.d(mThis.CLASS_TAG, "[InAppPurchaseSystem] verificationCallback");
        DatabaseHelper db_helper = DatabaseHelper.getHelper( mThis.mContext );
        PaymentDescription description = db_helper.getPaymentDescription( internal_id );
        if( description == null )
        {
            Log.d(mThis.CLASS_TAG, "error 1209");
            return;
        }
        description.setVerifyData( verify_result, System.currentTimeMillis(), data );
        db_helper.savePaymentDescription( internal_id, description );
    }
    
    /**
     * Bodies come from a loaded native library; results are delivered to them through
     * runOnGLThread.
     */
    native private void onError( String id, int error_code, String msg );
    native private void onCancel( String id );
    native private void onRefund( String id );
    native private void onSent( String id );
    native private void onPurchase( String id, int mult, long internal_id, String signature, String data );
    native private void onVerify( String id, long internal_id, String signature, String data, String orderId);
    native private void updateSkuDetails(String id, String price, String title, String priceAmount, String currency);

    /**
     * Ready only when setup succeeded, the helper exists and its setup state is 0; initialize uses
     * this to avoid a second setup.
     */
    public boolean isAvailable( ) {
        return (mIsInititalize && mHelper != null && mHelper.getSetupState() == 0);
    }

    /**
     * Handles the inventory query started by the timer: on success it queues price data for every
     * returned SKU on the GL thread, then runs checkForVerify before checkForConsume on the
     * returned purchases. A failed query only logs.
     */
    private IabHelper.QueryInventoryFinishedListener mGotInventoryListener
            = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, final Inventory inventory)
        {
            if (result.isFailure()) {
                Log.e("", "Failed to load inventory" + result);
            } else {
                final List<String> skuList = new ArrayList<>(inventory.mSkuMap.keySet());
                mContext.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        for (String sku : skuList) {
                            SkuDetails skuDetails = inventory.getSkuDetails(sku);
                            String detailsJson = skuDetails.getJson();

                            String currency = new String();
                            String priceAmount = new String();
                            try {
                                JSONObject json = new JSONObject(detailsJson);
                                currency = json.optString("price_currency_code");
                                priceAmount = json.optString("price_amount_micros");
                                // price_amount_micros holds the price times one million, so
                                // "1990000" becomes 1.99 and is passed as "1.99"; when the field
                                // is missing optString yields an empty string and priceAmount
                                // stays empty.
                                if(!priceAmount.isEmpty()) {
                                    // micros to currency units
                                    double price = Long.parseLong(priceAmount) / 1000000.0;
                                    priceAmount = Double.toString(price);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // The store SKU is mapped back to the internal payment name so native
                            // code receives the names used in the XML.
                            String nativeSku = SkuManager.getInstance().getSku(mHelper.getConnectedAppstoreName(), sku);
                            updateSkuDetails(nativeSku, skuDetails.getPrice(), skuDetails.getTitle(), priceAmount, currency);
                        }
                    }
                });

                Log.d(CLASS_TAG, "Query inventory was successful.");
                List<Purchase>  purchasesList = inventory.getAllPurchases();
                checkForVerify(purchasesList);
                checkForConsume(purchasesList);
                }
        }
    };

    /**
     * Consumes inventory purchases whose stored record for the connected store is verified but not
     * yet consumed. Records are prefetched with consume time -1, and each purchase is paired with
     * the first one that matches store name, SKU and developer payload, with null payloads
     * compared as empty, and whose verify time is not -1.
     */
    private void checkForConsume( List<Purchase> purchases)
    {
        final DatabaseHelper db_helper = DatabaseHelper.getHelper(mContext);
        final String appStoreName = mHelper.getConnectedAppstoreName();
        List<PaymentDescription> descriptions = db_helper.getPaymentDescriptions(new DatabaseHelper.IObjectFilter(){
            @Override
            public boolean filter(Object object) {
                PaymentDescription description = (PaymentDescription)object;
                Purchase purch = description.getPurchaseObject();
                // endsWith lets the prefetch keep records whose store name merely ends with the
                // connected name; the exact equals check in the loop then narrows the pairing.
                if(( purch != null ) &&
                        purch.getAppstoreName().endsWith( appStoreName ) &&
                        description.getConsumeTime() == -1)
                {
                    return true;
                }
                return false;
            }
        });

        for(Purchase purchase : purchases)
        {
            PaymentDescription description_to_process = null;
            for(PaymentDescription description : descriptions)
            {
                Purchase descriptor_purch = description.getPurchaseObject();
                if( descriptor_purch == null )
                {
                    continue;
                }

                String parca_payload = "";
                if(descriptor_purch.getDeveloperPayload() != null)
                    parca_payload = descriptor_purch.getDeveloperPayload();

                String tempDevelopPayload = "";
                if(purchase.getDeveloperPayload() != null)
                    tempDevelopPayload = purchase.getDeveloperPayload();

                if( appStoreName.equals( descriptor_purch.getAppstoreName()) &&
                        descriptor_purch.getSku().equals(purchase.getSku()) &&
                        tempDevelopPayload.equals(parca_payload) &&
                        (description.getVerifyTime() != -1) && description.getConsumeTime() == -1)
                {
                    description_to_process = description;
                    break;
                }
            }
            if(description_to_process != null)
            {
                // A paired record is consumed here only while its purchase time is still -1; the
                // time is set and saved first, and a record that already has a purchase time is
                // left as it is.
                if(description_to_process.getPurchaseTime() == -1)
                {
                    description_to_process.setPurchaseTime(System.currentTimeMillis( ));
                    description_to_process.setInternalId(db_helper.savePaymentDescription(description_to_process.getInternalId(), description_to_process));

                    mHelper.consumeAsync( purchase, new ConsumeFinishListener(description_to_process.getInternalId(), db_helper ) );
                }
            }
        }
    }

    /**
     * Asks native code to verify each purchase returned by the inventory. A purchase is paired
     * with a stored unverified record of the same store, SKU and payload; since the loop does not
     * break, the last such record wins. Without a match a new record is saved with the current
     * purchase time, so purchases made outside tryBuy also get an internal id before onVerify is
     * queued.
     */
    private void checkForVerify( List<Purchase> purchases)
    {
        final DatabaseHelper db_helper = DatabaseHelper.getHelper(mContext);
        final String appStoreName = mHelper.getConnectedAppstoreName();
        List<PaymentDescription> descriptions = db_helper.getPaymentDescriptions(new DatabaseHelper.IObjectFilter(){
            @Override
            public boolean filter(Object object) {
                PaymentDescription description = (PaymentDescription)object;
                Purchase purch = description.getPurchaseObject();
                if(( purch != null ) &&
                        purch.getAppstoreName().endsWith( appStoreName ) &&
                        description.getVerifyTime() == -1)
                {
                    return true;
                }
                return false;
            }
        });

        for(Purchase purchase : purchases)
        {
            PaymentDescription description_to_process = null;
            for(PaymentDescription description : descriptions)
            {
                Purchase descriptor_purch = description.getPurchaseObject();
                if( descriptor_purch == null )
                {
                    continue;
                }

                String parca_payload = "";
                if(descriptor_purch.getDeveloperPayload() != null)
                    parca_payload = descriptor_purch.getDeveloperPayload();

                String tempDevelopPayload = "";
                if(purchase.getDeveloperPayload() != null)
                    tempDevelopPayload = purchase.getDeveloperPayload();

                if( appStoreName.equals( descriptor_purch.getAppstoreName()) &&
                        descriptor_purch.getSku().equals(purchase.getSku()) &&
                        parca_payload.equals(tempDevelopPayload) &&
                        (description.getVerifyTime() == -1))
                {
                    description_to_process = description;
                }

            }
            // Either branch leaves description_to_process with an internal id, which onVerify
            // passes to native code for a later verificationCallback.
            if(description_to_process == null)
            {
                description_to_process = new PaymentDescription(purchase);
                description_to_process.setPurchaseTime(System.currentTimeMillis());
                description_to_process.setInternalId(db_helper.savePaymentDescription(description_to_process));
            }else
            {
                if(description_to_process.getPurchaseTime() == -1)
                {
                    description_to_process.setPurchaseTime(System.currentTimeMillis());
                    description_to_process.setInternalId( db_helper.savePaymentDescription( description_to_process.getInternalId( ), description_to_process ) );
                }
            }

            // The values sent to onVerify come from the stored record's purchase object, which
            // agrees with the inventory entry on store, SKU and payload.
            final Purchase purch = description_to_process.getPurchaseObject();
            final String sku = purch.getSku();
            final String originalSignature = purch.getSignature( );
            final String originalJson = purch.getOriginalJson( );
            final String order_id = purch.getOrderId();
            final long id = description_to_process.getInternalId( );
            Log.d(CLASS_TAG, "checkForVerify onVerify internal_id:" + Long.toString(id));
            mContext.runOnGLThread(new Runnable() {
                public void run() {
                    onVerify(sku, id, originalSignature, originalJson, order_id);
                }
            });

        }
    }
}
