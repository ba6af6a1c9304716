package pridaza.fluce.app;

import twitter4j.ConnectionLifeCycleListener;
import twitter4j.FilterQuery;
import twitter4j.StatusListener;
import twitter4j.TwitterStream;
import twitter4j.TwitterStreamFactory;
import twitter4j.UserStreamListener;

/**
 * Class to handle the creation of streams.
 */
public class FluceStreamHandler {

    // Creates a user stream with the specified UserStreamListener
    public static TwitterStream createUserStream(FluceOauthAccount account,
                                                 UserStreamListener listener,
                                                 ConnectionLifeCycleListener connectionListener) {

        // Get stream instance
        TwitterStreamFactory tf = new TwitterStreamFactory();
        // Each call builds a new stream from the account's existing authorization, so callers own
        // it and must shut it down.
        TwitterStream twitterStream = tf.getInstance(account.getTwitter().getAuthorization());

        // Add listeners
        twitterStream.addListener(listener);
        // Listeners are attached before user() so no early event or connect callback is missed.
        twitterStream.addConnectionLifeCycleListener(connectionListener);

        // Start stream
        twitterStream.user();

        // The stream is already started when returned; callers keep it to stop it later.
        return twitterStream;
    }

    // Creates a status stream with the specified keywords
    public static TwitterStream createStatusStream(FluceOauthAccount account,
                                                   StatusListener listener,
                                                   ConnectionLifeCycleListener connectionListener,
                                                   String... keywords) {

        // Generate filter query
        FilterQuery query = new FilterQuery(keywords);

        // An empty keyword list still builds a query; whether the filter accepts it is left to
        // twitter4j.
        return createStatusStream(account, listener, query, connectionListener);

    }

    // Creates a status stream with the specified FilterQuery
    public static TwitterStream createStatusStream(FluceOauthAccount account,
                                                   StatusListener listener,
                                                   FilterQuery query,
                                                   ConnectionLifeCycleListener connectionListener) {

        // Get stream instance
        TwitterStreamFactory tf = new TwitterStreamFactory();
        // Unlike the user stream, the connection listener here is added after filter() starts the
        // stream.
        TwitterStream twitterStream = tf.getInstance(account.getTwitter().getAuthorization());

        // Add listeners
        twitterStream.addListener(listener);

        // Start stream
        twitterStream.filter(query);

        // Added after filter(), so an early connect event may already have fired before this
        // listener exists.
        twitterStream.addConnectionLifeCycleListener(connectionListener);

        // Started stream; the caller is responsible for shutting it down.
        return twitterStream;

    }

}
