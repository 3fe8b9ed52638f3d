package com.dravovex.riversip.services;

import com.dravovex.riversip.api.Autocomplete;
import com.dravovex.riversip.api.Cluster;
import com.dravovex.riversip.api.RealSummaryObjectized;
import com.dravovex.riversip.api.SearchResults;
import com.dravovex.riversip.extra.RiversipApplication;
import com.dravovex.riversip.tasks.DelayedTask;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * This class encapsulates boring heavy duty things like parsing json arrays and objects, etc
 *
 */
public class RiversipEngine {
	/**
	 * One mapper is shared by every parse and write in this class, so its configuration applies to
	 * all of them.
	 */
	private static ObjectMapper mapper = new ObjectMapper();
	
	static {		
		// Unknown JSON fields are ignored instead of failing the parse, so extra server fields
		// don't turn a result into null or an empty fallback.
		mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}
	
	/**
	 * creates an autocomplete object (which is really just a list of strings)
	 * @param source
	 * @return the autocomplete object, or null on a parse error
	 */
	public static Autocomplete getAutoComplete(String source){
		Autocomplete auto = null;
		try {
			// The anonymous TypeReference subclass keeps the generic element type, which a plain
			// ArrayList.class would lose.
			ArrayList<String> answers = mapper.readValue(source,
					new TypeReference <ArrayList<String>>() {});
			auto = new Autocomplete(answers);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return auto;
	}
	
	/**
	 * simply parses the given string into a Cluster object
	 * 
	 * @param clusterData
	 * @return the cluster, or null on a parse error
	 */
	public static Cluster getCluster(String clusterData){
		Cluster cluster = null;
		try {
			// Returns null on any parse failure; callers must check for it.
			cluster = mapper.readValue(clusterData,Cluster.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cluster;
	}
	
	/**
	 * parses an InputStream into a SearchResults object
	 * 
	 * @param rawInput raw json data, e.g. from an HTTP response
	 * @return
	 * @throws Exception if the parsing fails
	 */
	public static SearchResults getSearchResults(InputStream rawInput) throws Exception{
		//this should throw an exception if the parsing doesn't work
		return mapper.readValue(rawInput,SearchResults.class);
	}
	
	/**
	 * parses a stream into a RealSummaryObjectized
	 * 
	 * @param rawInput
	 * @return summary summary
	 * @throws Exception if the parsing fails
	 */
	public static RealSummaryObjectized getRealSummaryFromStream(InputStream rawInput) throws Exception{
		return mapper.readValue(rawInput, RealSummaryObjectized.class);

	}
	
	/**
	 * adds some things to a summary after we parse it (like attaching the topic and source server, etc.)
	 * 
	 * @param summary the summary being prepped
	 * @param originatingTopic the originating topic for this summary
	 * @param sourceServer the server that (probably) served us the data
	 * @param perspective the perspective of this summary
	 * @param type what sort of summary is this
	 * @return summary summary
	 */
	public static RealSummaryObjectized getRealSummaryObjectized(RealSummaryObjectized summary, 
	String originatingTopic, String sourceServer, int perspective, int type) {

	
		// Marks when this copy was prepared locally, not when the server produced it.
		summary.localCreationTime = System.currentTimeMillis();
		
		summary.originatingTopic = originatingTopic;
		summary.sourceServer = sourceServer;
		
		//set some properties in the summary object
		summary.perspective = perspective;	
		summary.type = type;
		
		// Must run after the fields are set, because it also points every cluster's owner back at
		// this summary.
		updateDisplayRank(summary);
		return summary;
	}
	
	public static void prependSummary(RealSummaryObjectized summary, RealSummaryObjectized prevSummary){
		List<Cluster> otherClusters = prevSummary.getClusters();
		
		// The previous clusters go in front, so when ids repeat the older copy is the one kept by
		// sanitizeClusters.
		summary.getClusters().addAll(0, otherClusters);
		if(summary.type != RealSummaryObjectized.SUMMARY_TYPE_VIDEO){
			//for every type but video, we don't want clusters with the same id
			sanitizeClusters(summary);
		}

		// Recomputed because the display scaling depends on the order and maximum of all clusters,
		// including the prepended ones.
		updateDisplayRank(summary);
	}
	
	
	/**
	 * Keeps the first cluster for each clusterID and removes later duplicates in place, preserving
	 * order.
	 */
	private static void sanitizeClusters(RealSummaryObjectized summary){
		List<Cluster> clusters = summary.getClusters();
	    ListIterator<Cluster> iter = clusters.listIterator();
	    Set<Long> seenClusters = new HashSet<Long>();
	    while(iter.hasNext()){
	    	Cluster cluster = iter.next();
	        boolean added = seenClusters.add(cluster.clusterID);
	        if(!added){
	        	// Removal goes through the iterator so the list can be changed during the walk.
	        	iter.remove();
	        }
	    }
	}
	
	/**
	 * Scores are scaled in list order using the running maximum, so the same cluster can get a
	 * different rank if the order changes.
	 */
	private static void updateDisplayRank(RealSummaryObjectized summary){
		
		//scores below this are scaled relative to the largest score seen so far;
		//once a score above it has been seen, this drops to zero and no more scaling happens
		double minScoreToLookOk = 5;
		
		//the largest score we've seen
		double maxRankOverall = 0;
		final boolean shouldFudge = RiversipApplication.boostsDisplayRank();
		boolean forceMinRank = RiversipApplication.isSubsystem();
		double minRankValue = RiversipApplication.getMinimalVisualRank();
		
		// Subsystem mode with no configured minimum falls back to 4; any positive configured
		// minimum turns clamping on even outside subsystem mode.
		if(forceMinRank && minRankValue == 0){
			//*always* use at least 4
			minRankValue = 4d;
		}else if(minRankValue > 0){
			//if we set an explicit min non zero, that forces min rank mode
			forceMinRank = true;
		}

		for (Iterator<Cluster> clusterIter = summary.getClusters().iterator(); clusterIter.hasNext();) {
			
			Cluster curCluster = clusterIter.next();
			double score = curCluster.prominence;
			if (shouldFudge) {
				// Log compression, for example prominence 100 gives 4 * ln(101), about 18.5; a
				// prominence of 0 stays 0.
				score = 4 * Math.log1p(score);
			}
			curCluster.owner = summary;
			// Once any score above 5 is seen, minScoreToLookOk becomes 0 and all later clusters
			// keep their raw score.
			if (maxRankOverall < score) {
				maxRankOverall = score;
				if (maxRankOverall > minScoreToLookOk) {
					minScoreToLookOk = 0;
				}
			}

			if (score < minScoreToLookOk && maxRankOverall > 0) {
				// The running maximum is at least the current score here, so the result is at most
				// minScoreToLookOk; for example 2 with max 4 gives 2.5. While every score so far is
				// 0 there is nothing to scale by, and the raw 0 is kept.
				curCluster.displayRank = (score / maxRankOverall) * minScoreToLookOk;
			} else {
				curCluster.displayRank = score;
			}
			if(forceMinRank){
				//minRankValue has already been adjusted above as appropriate
				curCluster.displayRank = Math.max(curCluster.displayRank, minRankValue);
			}
		}

	}
	
	/**
	 * parses a json array string into an array of strings
	 * 
	 * @param rawTopics raw json data
	 * @return an array of topics
	 */
	public static String[] getTopics(String rawTopics){
		String[] topics = null;
		try {
			topics = mapper.readValue(rawTopics,String[].class);
		} catch (Exception e) {
			e.printStackTrace();
			// An empty array rather than null, unlike getTopicsUnsafe.
			topics = new String[0];
		}
		return topics;
	}
	
	
	/**
	 * parses a json array string into an array of strings, but returns null if there was a parse error
	 * @param rawTopics raw json data
	 * @return an array of topics or null
	 */
	public static String[] getTopicsUnsafe(String rawTopics){
		String[] topics = null;
		try {
			topics = mapper.readValue(rawTopics,String[].class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return topics;
	}
	
	/**
	 * parses a string into a map. This is sort of a weird case for mapper because I'm okay with
	 * extra stuff when I do this conversion (I'm only worried about keys I know are 
	 * definitely in the map) but do want some of the other default error handling
	 * 
	 * @param configString
	 * @return the parsed map, or an empty map on a parse error
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> getConfig(String configString){
		Map<String, Object> configMap = null;
		try {
			configMap = mapper.readValue(configString,new TypeReference<Map<String, Object>>() {});
		} catch (Exception e) {
			e.printStackTrace();
			//return an empty map rather than null
			configMap = Collections.emptyMap();
		}
		return configMap;
	}
	

	/**
	 * parses a string representation of a JSON array into an array of string
	 * @param rawJson the string raw, unparsed JSON
	 * @return a List of string object
	 */
	public static List<String> parseStringArray(String rawJson){
		List<String> answer = null;
		try {
			answer = mapper.readValue(rawJson,
					new TypeReference <List<String>>() {});
		} catch (Exception e) {
			e.printStackTrace();
			// The fallback list is immutable; adding to it throws.
			answer = Collections.emptyList();
		}
		return answer;
	}
	
	/**
	 * Does the same thing with parseStringArray for long arrays
	 * @param rawJson the string raw, unparsed JSON
	 * @return a List of long object
	 */
	public static List<Long> parseLongArray(String rawJson){
		List<Long> answer = null;
		try {
			answer = mapper.readValue(rawJson,
					new TypeReference <List<Long>>() {});
		} catch (Exception e) {
			e.printStackTrace();
			answer = Collections.emptyList();
		}
		return answer;
	}
	
	/**
	 * Does the same thing with parseStringArray for int arrays
	 * @param rawJson the string raw, unparsed JSON
	 * @return a List of integer object
	 */
	public static List<Integer> parseIntArray(String rawJson){
		List<Integer> answer = null;
		try {
			answer = mapper.readValue(rawJson,
					new TypeReference <List<Integer>>() {});
		} catch (Exception e) {
			e.printStackTrace();
			answer = Collections.emptyList();
		}
		return answer;
	}
	
	
	/**
	 * parses a string representation of a JSON object into a map of string to integer
	 * @param rawJson the string raw, unparsed JSON
	 * @return a Map of string to integer
	 */
	public static Map<String, Integer> parseStringToIntegerMap(String rawJson){
		Map<String, Integer> map = null;
		try {
			map = mapper.readValue(rawJson,
					new TypeReference <Map<String, Integer>>() {});
		} catch (Exception e) {
			e.printStackTrace();
			map = Collections.emptyMap();
		}
		return map;
	}

	/**
	 * writes a collection to a JSON array
	 * 
	 * @param collection
	 * @return
	 */
	public static <T> String toJsonArray(Iterable<T> collection){
		// Serialization failure yields an empty string, which is not valid JSON.
		String result = "";
		try {
			result = mapper.writeValueAsString(collection);
		} catch (Exception e) {

			e.printStackTrace();
		}
		return result;
	}
	

	/**
	 * writes the map into a JSON object
	 * 
	 * @param collection
	 * @return
	 */
	public static <T,U> String toJsonObject(Map<T,U> collection){
		String result = "";
		try {
			result = mapper.writeValueAsString(collection);
		} catch (Exception e) {

			e.printStackTrace();
		}
		return result;
	}
		
	/**
	 * parses the given JSON string into a list of DelayedTask items
	 * @param rawJson
	 * @return
	 */
	public static  List<DelayedTask> parseTaskArray(String rawJson){
		List<DelayedTask> tasks = null;
		try {
			tasks = mapper.readValue(rawJson,
					new TypeReference <List<DelayedTask>>() {});
		} catch (Exception e) {
			e.printStackTrace();
			tasks = Collections.emptyList();
		}
		return tasks;
	}
	
	/**
	 * Will parse the raw HTML string looking for the tag that identifies the 
	 * ISO2 code of the location used in geobytes, falling back to parsing the
	 * string as JSON containing a geobytes map
	 * 
	 * @param htmlData the HTML (or JSON) contents downloaded from geobytes
	 * @return iso2 location string or null if not found
	 */
	public static String extractInternetLocation(String htmlData) {
		
		if (null != htmlData){
			//First check to see if this is HTML that the caller requested
			final String ISO2_TAG = "<meta name=\"iso2\" content=\"";
			// The HTML meta tag is tried first; JSON parsing is the fallback.
			int index = htmlData.indexOf(ISO2_TAG);
			
			if (index>-1){
				int eoi = htmlData.indexOf("\">", index);
				if (eoi>-1){
					//we got it...
					return new String(htmlData.substring(index+ISO2_TAG.length(), eoi));
				}
			}
		}

		//otherwise take a look to see if this is a JSON formatted string containing
		//the geobytes map
		Map<String, Object> json = getConfig(htmlData);
		@SuppressWarnings("unchecked")
		Map<String,Object> geoByes = (Map<String, Object>) json.get("geobytes");
		if (geoByes!=null && geoByes.containsKey("iso2")){
			return geoByes.get("iso2").toString();
		}
	
		return null;
	}

	
}
