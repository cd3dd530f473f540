/*
 * Tracks a player's state among six values plus its last error, using the same wait-and-notify
 * scheme as the broadcast status. setState runs under this object's monitor and calls notifyAll.
 * waitForState blocks until the wanted state or IDLE appears. Errors passed in or out are wrapped
 * in new WOWZError instances.
 */
package com.lanteza.gocoder.sdk.api.status;

import com.lanteza.gocoder.sdk.api.errors.WOWZError;

public class WOWZPlayerStatus {

    public static enum PlayerState
    {
        IDLE( "IDLE" ),
        CONNECTING( "CONNECTING" ),
        BUFFERING( "BUFFERING" ),
        STOPPING( "STOPPING" ),
        PLAYING( "PLAYING" ),
        PAUSING( "PAUSING" );

        private String name;

        private PlayerState( String name )
        {
            this.name = name;
        }
    }

    /**
     * Defaults to IDLE. The two-argument constructor stores lastError as given, without building a
     * new instance.
     */
    private PlayerState      mPlayerState   = PlayerState.IDLE;
    private WOWZError        mLastError;

    public WOWZPlayerStatus( PlayerState decState )
    {
        mPlayerState = decState;
    }

    public WOWZPlayerStatus( PlayerState decState, WOWZError lastError )
    {
        mPlayerState = decState;
        mLastError = lastError;
    }

    public WOWZPlayerStatus()
    {
        this( PlayerState.IDLE , null);
    }


    public synchronized PlayerState getState()
    {
        return mPlayerState;
    }

    public synchronized void setState( PlayerState decState )
    {
        mPlayerState = decState;
        notifyAll();
    }


    public WOWZError getLastError()
    {
        return getLastError( false );
    }

    public WOWZError getLastError( boolean clear )
    {
        if ( mLastError == null ) return null;

        // A plain read leaves the stored error in place and returns a new instance. Passing clear
        // routes through clearLastError, so the error is returned once and then gone.
        return (  clear ? clearLastError() :  new WOWZError( mLastError ) );
    }

    /**
     * Null clears the error. Otherwise a new instance built from the argument is stored, so the
     * caller's object is not the one held.
     */
    public void setError( WOWZError playerError )
    {
        if ( playerError == null )
        {
            this.mLastError = null;
        }
        else
        {
            this.mLastError =  new WOWZError( playerError );
        }
    }

    public WOWZError clearLastError()
    {
        WOWZError lastError = null;
        if ( mLastError != null ) lastError = new WOWZError( mLastError );

        mLastError = null;

        return lastError;
    }

    /**
     * Clears before setState, so a thread woken from waitForState finds the error already removed.
     */
    public WOWZError clearLastError( PlayerState decState )
    {
        WOWZError lastError = clearLastError();

        setState( decState );

        return lastError;
    }

    public void set( PlayerState decState, WOWZError lastError )
    {
        setState( decState );
        setError( lastError );
    }

    /**
     * Null is ignored, and a source with no error clears this one's. The state is applied last,
     * through setState, so any waiter is woken.
     */
    public void set( WOWZPlayerStatus playerStatus )
    {
        if ( playerStatus != null )
        {
            mLastError = null;
            if ( playerStatus.mLastError != null)
            {
                mLastError = new WOWZError( playerStatus.mLastError );
            }

            setState( playerStatus.getState() );
        }
    }

    /**
     * Example: setAndWaitForState(CONNECTING, PLAYING) returns PLAYING once another thread sets
     * it, or IDLE if the player falls back first. BUFFERING or PAUSING in between keep it waiting.
     */
    public PlayerState setAndWaitForState( PlayerState decState, PlayerState desiredState )
    {
        setState( decState );
        return waitForState( desiredState );
    }

    public synchronized PlayerState waitForState( PlayerState desiredState )
    {
        // Leaves only when the state equals desiredState or is IDLE; with desiredState IDLE it
        // waits for IDLE alone. An InterruptedException is caught and ignored, and the loop goes
        // back to waiting.
        while ( mPlayerState != desiredState && mPlayerState != PlayerState.IDLE )
        {
            try
            {
                wait();
            }
            catch ( InterruptedException e )
            {
            }
        }

        return mPlayerState;
    }


    public synchronized boolean isIdle()
    {
        return mPlayerState == PlayerState.IDLE;
    }


    public synchronized boolean isConnecting()
    {
        return mPlayerState == PlayerState.CONNECTING;
    }

    public synchronized boolean isPlaying()
    {
        return mPlayerState == PlayerState.PLAYING;
    }


    public synchronized boolean isStopping()
    {
        return mPlayerState == PlayerState.STOPPING;
    }

    public synchronized boolean isBuffering()
    {
        return mPlayerState == PlayerState.BUFFERING;
    }

    public String toString() {

        StringBuffer sb = new StringBuffer();

        sb.append( "decoder state                     : " + mPlayerState.toString() );

        if ( mLastError != null )
        {
            sb.append( "\n" + mLastError.toString() );
        }

        return sb.toString();
    }

}
