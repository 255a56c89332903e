/*
 * Streams an atomic sequence converter as an item mapping over its parent feed. The child push
 * method is ignored, so a feed maker is always returned. Each feed gets a new converter function
 * set up with the configuration's conversion rules and the expression's required primitive type.
 */
package com.welromex.stream.adjunct;

import com.welromex.stream.feed.Feed;
import com.welromex.stream.feed.FeedMaker;
import com.welromex.stream.feed.ItemFeed;
import com.welromex.stream.feed.ItemFeedMaker;
import com.welromex.stream.feed.ItemMappingFeed;
import com.welromex.stream.watch.WatchManager;

import java.util.Stack;

import net.sf.saxon.expr.AtomicSequenceConverter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

public class AtomicSequenceConverterAdjunct extends StreamingAdjunct {
	
	@Override
	public FeedMaker getFeedMaker(final Expression expression, int childPushMethod) {
		return new ItemFeedMaker(){
			@Override
			public ItemFeed makeItemFeed(WatchManager watchManager, Feed parentFeed,Stack<XPathContext> contextStack) throws XPathException {
				// Built on every call, so each feed owns its own converter with the two fields set
				// below.
				AtomicSequenceConverter.AtomicSequenceMappingFunction converter = new AtomicSequenceConverter.AtomicSequenceMappingFunction();
				converter.rules = watchManager.getConfiguration().getConversionRules();
				converter.requiredPrimitiveType = ((AtomicSequenceConverter)expression).getRequiredPrimitiveType();
				
				ItemMappingFeed itemMappingFeed = new ItemMappingFeed(expression, parentFeed, contextStack);
				itemMappingFeed.setItemMappingFunction(converter);
				return itemMappingFeed;
			}
		};
	}

}
