/*
 * Loads a VAST ad by fetching its document and following wrapper documents that point to another
 * document, collecting their impression, tracking and click URLs along the way. The collected URLs
 * are copied into the final document, which then yields the duration and the first mp4 media URL
 * and is serialised onto the ad. Next, markup is built from the ad config, the ad's line item and
 * order fields are reset, and the video and template assets are downloaded. A batch callback then
 * substitutes file paths, ids and the document into the markup and finishes the ad, or hands it to
 * the next step. Failures and depth limits also hand the ad on through delegate.
 */
package com.c.a.ads;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import com.sdk.core.engine.manifest.AdConfig;
import com.sdk.core.engine.manifest.AdTemplate;
import com.sdk.core.engine.manifest.Manifest;
import com.sdk.core.engine.manifest.ZoneProperties;
import com.adsdk.core.engine.services.api.StorageManager;
import com.c.a.b.scripting.ScriptBridge;
import com.pelmevex.cache.Log2;
import com.pelmevex.cache.MediationSource;
import com.pelmevex.cache.RequestArgs;
import com.evtelin.AdContext;

public class VastWorkflow extends BaseWorkflow
{
  /**
   * Called from execute when any step throws; when null, exceptions are only logged.
   */
  private Listener failureHandler;
  /**
   * Static, so it is shared across instances; it holds the ad whose document finalizeDocument
   * serialised most recently.
   */
  public static VastAd lastAd = null;
  /**
   * Set to true once a wrapper is followed, after which mediation configs fetch over HTTP instead
   * of reading their fallback stream; nothing in this class sets it back to false.
   */
  public boolean followedWrapper = false;

  public VastWorkflow() {
    super("vast");
  }

  /**
   * Runs request setup, argument mapping, wrapper resolution, markup building, field reset and
   * media download in that order; any exception is logged and passed to failureHandler, and the ad
   * is still returned.
   */
  @Override
  public BaseAd execute(BaseAd ad, HttpFetcher fetcher) {
    VastAd vastAd = (VastAd)ad;
    try {
      RequestArgs args = vastAd.getRequestArgs();

      // Both calls fill the ad's RequestArgs before its URI is read for the first document
      // request.
      setupRequest(vastAd, fetcher);
      applyKeywordOverrides(vastAd, args);

      resolveWrapper(args.getUri(), vastAd, fetcher, 1);
      // no media url: resolveWrapper handed the ad on instead of finishing its document
      if (vastAd.getMediaUrl() == null) {
        return vastAd;
      }

      buildAdUrl(vastAd, fetcher);
      clearTracking(vastAd, fetcher);
      // Completion is driven by the batch callbacks, which call enrichHtml or delegate; execute
      // returns without waiting for them.
      downloadMedia(vastAd, fetcher);
    } catch (Exception e) {
      Log2.log("loadDone() failed", e);
      if (this.failureHandler != null) {
        this.failureHandler.onFailure();
      }
    }
    return vastAd;
  }

  /**
   * Overwrites the line item, order, line item key and creative ids with "0" before the ad is
   * recorded with AdContext.
   */
  private void clearTracking(VastAd ad, HttpFetcher fetcher)
  {
    ad.lineItemId = "0";
    ad.setOrderId("0");
    ad.setLineItemKey("0");
    ad.setCrid("0");

    AdContext.getInstance().recordAd(ad);
  }

  /**
   * Sets the ad's markup, not a URL, from a MediationSource built on the ad config; enrichHtml
   * later replaces placeholders in that markup.
   */
  private void buildAdUrl(final VastAd ad, final HttpFetcher fetcher)
    throws Exception
  {
    MediationSource source = new MediationSource();

    source.setSource(ad.getConfig());

    ad.setMarkup(source.fetchAd(null, null));
  }

  /**
   * Queues the video and every template asset into one FetchBatch under the storage base
   * directory. The batch's success callback runs enrichHtml and its failure callback delegates. An
   * empty base directory fails the ad with code 10 before anything is queued.
   */
  private void downloadMedia(final VastAd ad, final HttpFetcher fetcher)
    throws Exception
  {
    StorageManager storage = fetcher.getStorageManager();

    String parent = storage.getBaseDir();
    if (parent.isEmpty()) {
      fail(ad, fetcher, 10, "SD card is not available");
      return;
    }

    Callback whenCompleted = new Callback() {
      @Override
      public void run() {
        Log2.log("workflow", "proceeding with enrichhtml vastworkflow!");
        VastWorkflow.this.enrichHtml(ad, fetcher);
      }
    };
    Callback whenFailed = new Callback()
    {
      @Override
      public void run() {
        Log2.log("workflow", "workflowFailed, skip  enrichhtml!");
        VastWorkflow.this.delegate(ad, fetcher);
      }
    };
    FetchBatch batch = new FetchBatch(whenCompleted, whenFailed);

    // split drops trailing empty strings, so only a URL made entirely of slashes, such as "//",
    // gives zero parts and is handed on.
    if (ad.getMediaUrl().split("/").length < 1) {
      Log2.log("vast", "could not split media file url into parts");
      delegate(ad, fetcher);
      return;
    }

    String localName = Manifest.toPathKey(ad.getMediaUrl());
    // Long keys are cut: a 200-character key becomes its first 100 characters plus ".mp4", while
    // keys of up to 160 characters are kept whole.
    if (localName.length() > 160) {
      localName = localName.substring(0, 100) + ".mp4";
    }

    File file = new File(parent, localName);
    // The file is stored on the ad before the download starts, so enrichHtml can read its path in
    // the success callback.
    ad.setVideoFile(file);

    Log2.log("workflow", "videofile name is: " + file.getAbsolutePath());

    NameValueEntry item = new NameValueEntry(ad.getMediaUrl(), file.getAbsolutePath(), 0L);
    batch.add(item);

    Long templateId = ad.getConfig().getTemplateId();
    AdTemplate template = fetcher.getAdManager().getManifest().getTemplate(templateId);
    // A missing template hands the ad on without calling fetchAll, so the video entry already
    // queued is never downloaded.
    if (template == null) {
      Log2.log("vast", "could not find template for id " + templateId);
      delegate(ad, fetcher);
      return;
    }

    List<String> assetPaths = template.getAssetPaths();
    if (assetPaths != null) {
      for (String path : assetPaths) {
        String physicalName = Manifest.toPathKey(path);
        File loc = new File(parent, physicalName);
        ad.putAsset(path, "file://" + loc.getAbsolutePath());
        NameValueEntry entry = new NameValueEntry(path, loc.getAbsolutePath(), 0L);
        batch.add(entry);
      }
    }
    // Starts every queued download; one of the two callbacks above then decides how the ad
    // continues.
    storage.fetchAll(batch);
  }

  /**
   * Replaces the zone, site, video and xml_doc placeholders, then every params key, then the
   * script marker, and stores the result as the ad's base URL before finishing it.
   */
  public void enrichHtml(final VastAd ad, final HttpFetcher fetcher) {
    Log2.log("vast", "performing enrich html step of the vast ad call process");
    String enrichedMarkup = ad.getMarkup();

    // Placeholders are regular expressions, so the carets are escaped; quoteReplacement stops a $
    // or \ in the inserted value from being read as a group reference.
    enrichedMarkup = enrichedMarkup.replaceAll("\\^#zone#\\^", Matcher.quoteReplacement(ad.getZoneId()));
    enrichedMarkup = enrichedMarkup.replaceAll("\\^#site#\\^", Matcher.quoteReplacement(fetcher.getAdManager().getManifest().getDeveloper().getSiteId()));

    String videoPortion = ad.getVideoFile().getAbsolutePath();
    Log2.log("vast", "VideoFile Location: file://" + videoPortion);

    enrichedMarkup = enrichedMarkup.replaceAll("\\^#video#\\^", Matcher.quoteReplacement("file://" + videoPortion));

    enrichedMarkup = enrichedMarkup.replaceAll("(\\^#xml_doc#\\^)", Matcher.quoteReplacement(ad.getXmlDoc()));

    Map<String, String> params = ad.getParams();
    if (params != null) {
      for (Map.Entry<String, String> entry : params.entrySet()) {
        String key = entry.getKey();
        String value = entry.getValue();
        // Param keys are used as regular expressions, not as literal text, so a key containing .,
        // $ or brackets can match more than itself.
        enrichedMarkup = enrichedMarkup.replaceAll(key, Matcher.quoteReplacement(value));
      }

    }

    String bootInfo = ScriptBridge.getInstance().formatBoolean(Boolean.FALSE);

    enrichedMarkup = enrichedMarkup.replaceAll("<!--INJECT_JAVASCRIPT-->", bootInfo);

    ad.setBaseUrl(enrichedMarkup);

    finish(ad, fetcher);
  }

  /**
   * Resolves each term value in order: the AdContext macro, then the ad's own macro, then the raw
   * value with %RAND% replaced by a random value. A raw value that is empty or still wrapped in %
   * signs is logged and left out of result. For example, "%UNKNOWN%" with no match drops its key,
   * while "abc" is kept as it is.
   */
  private void applyMacroParams(final Map<String, String> result, final Map<String, String> termMap, BaseAd ad)
  {
    for (Map.Entry<String, String> entry : termMap.entrySet()) {
      String val = entry.getValue();

      String value = AdContext.getInstance().resolveMacro(val);
      if (value != null) {
        result.put(entry.getKey(), value);
      }
      else {
        value = ad.getMacro(val);
        if (value != null) {
          result.put(entry.getKey(), value);
        } else {
          value = entry.getValue();
          if ("%RAND%".equals(value)) {
            value = AdContext.randomValue();
          }

          int len = value.length();
          if (len == 0) {
            Log2.log("vast", "ignoring macro parameter value " + value + " for key " + entry.getKey() + " could not find match");
          }
          else if ((value.charAt(0) == '%') && (value.charAt(len - 1) == '%'))
            Log2.log("vast", "ignoring macro parameter value " + value + " for key " + entry.getKey() + " could not find match");
          else
            result.put(entry.getKey(), value);
        }
      }
    }
  }

  /**
   * Each call fetches and parses one VAST document. A wrapper adds its impression, tracking and
   * click URLs to the ad and recurses into the wrapped URL with cnt raised by one. The first
   * non-wrapper document gets the collected URLs inserted into it and is passed to
   * finalizeDocument.
   */
  public void resolveWrapper(final URI uri, final VastAd ad, final HttpFetcher fetcher, int cnt)
    throws Exception
  {
    Document doc = null;

    Log2.log("vast", "ad call url: " + uri);

    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
    DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
    // external entities resolve to nothing so a fetched document cannot pull in local or remote resources
    dBuilder.setEntityResolver(new EntityResolver() {
      @Override
      public InputSource resolveEntity(String publicId, String systemId) {
        return new InputSource(new StringReader(""));
      }
    });

    InputSource docSource = null;
    HashMap<String, String> retrieveParams = new HashMap<String, String>();

    // Macro parameters become the parameter map handed to fetcher.fetch; keys with no resolvable
    // value are not sent.
    if (ad.getConfig().getMacroParams() != null) {
      applyMacroParams(retrieveParams, ad.getConfig().getMacroParams(), ad);
    }
    InputStream streamDoc = null;
    // A mediation config reads its fallback stream only until a wrapper has been followed; after
    // that, or when it has no fallback stream, the URI is fetched.
    if (ad.getConfig().getType().equals("mediation"))
    {
      if ((this.followedWrapper) || (ad.getConfig().getFallbackStream() == null))
      {
        streamDoc = fetcher.fetch(uri, retrieveParams);
      }
      else
      {
        streamDoc = ad.getConfig().getFallbackStream();
      }
    }else
    {
      streamDoc = fetcher.fetch(uri, retrieveParams);
    }

    docSource = new InputSource(streamDoc);

    doc = dBuilder.parse(docSource);

    doc.getDocumentElement().normalize();

    // stop following wrapper documents after seven levels
    if (cnt > 7) {
      delegate(ad, fetcher);
      return;
    }

    // VASTAdTagURL is looked up first and VASTAdTagURI only when none exists; only the first match
    // is used.
    NodeList wrapperResults = doc.getElementsByTagName("VASTAdTagURL");
    if (wrapperResults.getLength() == 0) {
      wrapperResults = doc.getElementsByTagName("VASTAdTagURI");
    }
    if (wrapperResults.getLength() > 0)
    {
      String wrappedUrl = wrapperResults.item(0).getTextContent();

      if (wrappedUrl == null) {
        delegate(ad, fetcher);
      }

      NodeList impressionNodes = doc.getElementsByTagName("Impression");
      for (int n = 0; n < impressionNodes.getLength(); n++) {
        Element event = (Element)impressionNodes.item(n);
        String eventUrl = getFirstTextContent(event);

        // getFirstTextContent returns "" for nodes without non-blank text, so those nodes add
        // nothing.
        if (!eventUrl.isEmpty()) {
          ad.addImpression(eventUrl);
        }
      }

      NodeList trackingEventNodes = doc.getElementsByTagName("Tracking");
      for (int n = 0; n < trackingEventNodes.getLength(); n++) {
        Element event = (Element)trackingEventNodes.item(n);
        String eventUrl = getFirstTextContent(event);

        // getAttribute returns "" when the event attribute is absent, so such URLs are stored
        // under an empty key.
        String key = event.getAttribute("event");

        if (!eventUrl.isEmpty()) {
          ad.addTracking(key, eventUrl);
        }
      }

      NodeList clickEventNodes = doc.getElementsByTagName("ClickTracking");
      for (int n = 0; n < clickEventNodes.getLength(); n++) {
        Element event = (Element)clickEventNodes.item(n);
        String eventUrl = getFirstTextContent(event);
        if (!eventUrl.isEmpty()) {
          ad.addClickTracking(eventUrl);
        }
      }

      followedWrapper = true;

      resolveWrapper(new URI(wrappedUrl), ad, fetcher, ++cnt);
    }
    else {
      // Each collected impression is inserted before the current first Impression, so collected
      // [a, b] end up as b, a, then the document's own; with no Impression element they are
      // dropped.
      for (VastAd.Impression event : ad.getImpressions()) {
        Element eventNode = doc.createElement("Impression");
        Node cdata = doc.createCDATASection(event.getUrl());
        eventNode.appendChild(cdata);

        NodeList eventTags = doc.getElementsByTagName("Impression");
        if (eventTags.getLength() > 0)
          eventTags.item(0).getParentNode().insertBefore(eventNode, eventTags.item(0));
      }
      for (VastAd.TrackingEvent event : ad.getTrackingEvents()) {
        Element eventNode = doc.createElement("Tracking");
        eventNode.setAttribute("event", event.getEvent());
        Node cdata = doc.createCDATASection(event.getUrl());
        eventNode.appendChild(cdata);

        NodeList eventTags = doc.getElementsByTagName("Tracking");
        if (eventTags.getLength() > 0)
          eventTags.item(0).getParentNode().insertBefore(eventNode, eventTags.item(0));
      }
      // Click URLs are appended to the first VideoClicks element instead, keeping their collected
      // order; with no such element they are dropped.
      for (VastAd.ClickEvent event : ad.getClickEvents()) {
        Element eventNode = doc.createElement("ClickTracking");
        Node cdata = doc.createCDATASection(event.getUrl());
        eventNode.appendChild(cdata);

        NodeList eventTags = doc.getElementsByTagName("VideoClicks");

        if (eventTags.getLength() > 0)
          eventTags.item(0).appendChild(eventNode);
      }
      finalizeDocument(doc, ad);
    }
  }

  /**
   * Needs a Duration element and at least one MediaFile whose type contains mp4, and otherwise
   * throws; the media URL and the serialised document are both stored on the ad.
   */
  public void finalizeDocument(Document doc, VastAd ad) throws Exception
  {
    NodeList mediaFiles = doc.getElementsByTagName("MediaFile");

    NodeList dur = doc.getElementsByTagName("Duration");
    if (dur.item(0) == null) {
      throw new RuntimeException("no video duration!");
    }

    Element elem = (Element)dur.item(0);
    String duration = elem.getTextContent();

    String pattern = "HH:mm:ss";

    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
    simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    // Example: "00:01:30" parses in UTC to 90000 ms and is stored as "90"; parse ignores trailing
    // text such as ".500".
    Date date = simpleDateFormat.parse(duration);
    int seconds = (int)(date.getTime() / 1000L);
    ad.setDuration(Integer.toString(seconds));
    Log2.debug("Duration = " + Integer.toString(seconds));

    ArrayList<String> mediaUrls = new ArrayList<String>();
    for (int n = 0; n < mediaFiles.getLength(); n++)
    {
      Element mediaFile = (Element)mediaFiles.item(n);
      String type = mediaFile.getAttribute("type");
      if (type.contains("mp4")) {
        String mediaUrl = mediaFile.getTextContent();
        
        // Control and non-printable characters are removed anywhere in the URL, not only at its
        // ends, before it is trimmed.
        mediaUrl = mediaUrl.replaceAll("\\p{Cntrl}", "").replaceAll("[^\\p{Print}]", "").trim();
        
        mediaUrls.add(mediaUrl);
      }

    }

    if (mediaUrls.size() == 0) {
      throw new RuntimeException("no video found!");
    }

    if (mediaUrls.get(0) == null) {
      throw new RuntimeException("no video found!");
    }

    ad.setMediaUrl(mediaUrls.get(0));

    Transformer transformer = TransformerFactory.newInstance().newTransformer();

    transformer.setOutputProperty("indent", "no");
    transformer.setOutputProperty("method", "xml");
    transformer.setOutputProperty("omit-xml-declaration", "yes");
    StringWriter writer = new StringWriter();
    StreamResult result = new StreamResult(writer);
    DOMSource domSource = new DOMSource(doc);
    transformer.transform(domSource, result);

    // Line breaks are removed so enrichHtml can put the document into the markup as a single line.
    ad.setXmlDoc(writer.getBuffer().toString().replaceAll("\n|\r", ""));
    lastAd = ad;
  }

  /**
   * Copies config args into the request args with the same fallback chain as applyMacroParams. It
   * then adds the keyword overrides from every zone property, each resolved through AdContext and
   * skipped when that gives null. Overrides are written last, so a key present in both keeps the
   * resolved override value.
   */
  public void applyKeywordOverrides(VastAd ad, RequestArgs args)
  {
    AdConfig source = ad.getConfig();
    if (source == null) {
      Log2.log("vast", "warn... cannot map additional vast request args source is null");
    }
    else {
      for (Map.Entry<String, String> term : source.getArgs().entrySet()) {
        String value = term.getValue();

        String resolved = AdContext.getInstance().resolveMacro(value);
        Log2.debug("VastWorkflow pair =" + term.getKey() + "=" + term.getValue());

        if (resolved != null) {
          args.put(term.getKey(), resolved);
        }
        else {
          resolved = ad.getMacro(value);
          if (resolved != null) {
            args.put(term.getKey(), resolved);
          } else {
            value = term.getValue();
            if ("%RAND%".equals(value)) {
              value = AdContext.randomValue();
            }

            int len = value.length();
            if (len == 0) {
              Log2.log("vast", "ignoring macro parameter value " + value + " for key " + term.getKey() + " could not find match");
            }
            else if ((value.charAt(0) == '%') && (value.charAt(len - 1) == '%'))
              Log2.log("vast", "ignoring macro parameter value " + value + " for key " + term.getKey() + " could not find match");
            else
              args.put(term.getKey(), value);
          }
        }
      }
      for (Map.Entry<String, ZoneProperties> override : source.getKeywordOverrides().entrySet()) {
        for (Map.Entry<String, String> prop : override.getValue().getZoneProperties().entrySet()) {
          String key = prop.getKey();
          String keyword = prop.getValue();
          keyword = AdContext.getInstance().resolveKeyword(keyword);
          if (keyword != null) {
            args.put(key, keyword);
          }
        }
      }
      Log2.debug("VastWorkflow VastWorkflow_setVastKeywordOverrides finishing setKeyVastOverrides");
    }
  }

  public void setupRequest(VastAd ad, HttpFetcher fetcher)
  {
    ad.getRequestArgs().setSource(ad.getConfig().getSourceInfo());
  }

  /**
   * Returns the first text, CDATA or comment child that is not blank, untrimmed; text inside child
   * elements is not searched, and "" means none was found.
   */
  public static String getFirstTextContent(Element event)
  {
    NodeList children = event.getChildNodes();
    for (int child = 0; child < children.getLength(); child++) {
      if (children.item(child) instanceof CharacterData) {
        CharacterData cd = (CharacterData)children.item(child);
        String textString = cd.getData();
        if ((textString != null) && (textString.trim().length() > 0)) {
          return cd.getData();
        }
      }
    }
    return "";
  }

  /**
   * Resolves from a URI string at depth 1 without execute's request setup, markup building or
   * download; a malformed string throws URISyntaxException.
   */
  public VastAd load(String data, BaseAd ad, HttpFetcher fetcher) throws Exception
  {
    VastAd vastAd = (VastAd)ad;

    URI uri = new URI(data);
    resolveWrapper(uri, vastAd, fetcher, 1);
    return vastAd;
  }

  public void setFailureHandler(Listener failureCallback) {
    this.failureHandler = failureCallback;
  }
}
