package com.dravovex.riversip.api;

import java.util.List;

public final class ClusterExtensionMethods {
	public static Cluster previousOf(Cluster summaryCluster) {
		return getRelativeTo(summaryCluster, -1);
	}
	
	public static Cluster nextOf(Cluster summaryCluster) {
		return getRelativeTo(summaryCluster, 1);
	}
	
	public static RelatedItem leadingItem(Cluster summaryCluster) {
		if (summaryCluster != null && summaryCluster.getRelatedItems().size() > 0) {
			return summaryCluster.getRelatedItems().get(0);
		} else {
			return null;
		}
	}

	/**
	 * Returns null for a null cluster, a missing owner, a cluster absent from the owner's list, or
	 * an offset past either end.
	 */
	private static Cluster getRelativeTo(Cluster summaryCluster, int offset) {
		if (summaryCluster != null && summaryCluster.owner != null) {
			List<Cluster> clusters = summaryCluster.owner.getClusters();
			// Uses equals, so with duplicates the first match's position wins.
			int currentIdx = clusters.indexOf(summaryCluster);
			
			int nextIdx = currentIdx + offset;
			if (currentIdx > -1 && nextIdx > -1 && nextIdx < clusters.size()) {
				return clusters.get(nextIdx);
			} else {
				return null;
			}
		} else {
			return null;
		}
	}
	
	/**
	 * Returns the best topic from the filed under list, which is the last entry of the list.
	 * 
	 * If there is no such best topic (the filed under list is empty), then will return null.
	 */
	public static String bestFiledUnder(Cluster cluster) {
		if (cluster != null) {
			List<FiledUnder> allFiledUnder = cluster.getFiledUnder();
			if (allFiledUnder.size() > 0) {
				return allFiledUnder.get(allFiledUnder.size() - 1)._1;
			}
		}
		return null;
	}

	/**
	 * Returns the best topic from the filed under list. Will do its best to try to not return
	 * the original topic given as parameter.
	 * 
	 * The list is searched from its last entry backwards. If every entry equals the original
	 * topic, the original topic is returned. If the filed under list is empty, then will return null.
	 */
	public static String bestFiledUnderExcludeIfYouCan(Cluster cluster, String originalTopic) {
		String topic = originalTopic;
		boolean exclusionSpotted = false;
		if (cluster != null) {
			List<FiledUnder> allFiledUnder = cluster.getFiledUnder();
			// Walks from the end because the last entry is the best topic.
			for (int i = allFiledUnder.size() - 1; i >= 0; i -= 1) {
				FiledUnder fu = allFiledUnder.get(i);
				// originalTopic must not be null, or this throws once the list is non-empty.
				if (!originalTopic.equals(fu._1)) {
					return fu._1;
				}
				exclusionSpotted = true;
			}
		}
		// Reached with the flag unset only when the cluster is null or its list is empty, so null
		// is returned then.
		if (!exclusionSpotted) {
			topic = null;
		}
		return topic;
	}
}
