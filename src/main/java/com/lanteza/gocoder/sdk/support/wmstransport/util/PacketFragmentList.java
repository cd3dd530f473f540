/*
 * Keeps an ordered list of buffer fragments that together form one packet, plus a running byte
 * total, a start time and a duration. Adds and removes lock on the list and adjust the total by
 * each fragment's getLen(), so size() reports bytes, not fragments. toByteArray joins the
 * fragments in list order into one array of that size. The time fields are plain getters and
 * setters outside the lock.
 */
package com.lanteza.gocoder.sdk.support.wmstransport.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PacketFragmentList {
    protected List<IPacketFragment> fragments = new ArrayList<IPacketFragment>();
    /**
     * Sum of getLen() over all fragments; toByteArray sizes its output from it, so every list
     * change must go through these methods to keep it in step.
     */
    protected int size = 0;
    protected long startTime = 0L;
    protected long duration = 0L;

    /**
     * Shares the other list's fragment objects rather than copying their bytes, and adds its byte
     * total.
     */
    public void addPacketFragments(PacketFragmentList frags)
    {
        synchronized(fragments) {
            fragments.addAll(frags.fragments);
            size += frags.size();
        }
    }

    public void addPacketFragment(IPacketFragment fragment)
    {
        synchronized(fragments) {
            fragments.add(fragment);
            size += fragment.getLen();
        }
    }

    /**
     * insertLoc must lie between 0 and the current count; otherwise ArrayList throws, and size is
     * left unchanged because the add comes first.
     */
    public void addPacketFragment(int insertLoc, IPacketFragment fragment)
    {
        synchronized(fragments) {
            fragments.add(insertLoc, fragment);
            size += fragment.getLen();
        }
    }

    /**
     * An index at or past the end returns null and leaves size alone; a negative index makes the
     * remove throw.
     */
    public IPacketFragment removeFragment(int index)
    {
        IPacketFragment result = null;
        synchronized(fragments) {
            if (index < fragments.size()) {
                result = fragments.remove(index);
                size -= result.getLen();
            }
            return result;
        }
    }

    public void clearFragment()
    {
        synchronized(fragments) {
            fragments.clear();
            size = 0;
        }
    }

    public int size()
    {
        synchronized(fragments) {
            return size;
        }
    }

    /**
     * Hands out the live list: changes made through it skip the size update, and skip the lock
     * unless the caller synchronizes on the list.
     */
    public List<IPacketFragment> getFragmentsInternal()
    {
        return fragments;
    }

    /**
     * Copies the list under the lock so the caller can iterate without holding it; the fragment
     * objects are still shared.
     */
    public List<IPacketFragment> getFragments()
    {
        List<IPacketFragment> ret = new ArrayList<IPacketFragment>();
        synchronized(fragments) {
            ret.addAll(fragments);
        }
        return ret;
    }

    public long getStartTime()
    {
        return startTime;
    }

    public void setStartTime(long startTime)
    {
        this.startTime = startTime;
    }

    public long getDuration()
    {
        return duration;
    }

    public void setDuration(long duration)
    {
        this.duration = duration;
    }

    /**
     * Passes copy false, so the result may be a fragment's own buffer.
     */
    public byte[] toByteArray()
    {
        return toByteArray(false);
    }

    /**
     * With copy false and a single fragment covering its whole buffer, that buffer itself is
     * returned, so writes to the result change the fragment. An empty list gives a zero-length
     * array. The list is read under the lock on fragments, so adds and removes wait for the copy.
     */
    public byte[] toByteArray(boolean copy)
    {
        synchronized(fragments) {
            byte[] buffer;

            int fsize = fragments.size();
            // Both checks matter: size can be 0 while zero-length fragments are present, and that
            // case also gives an empty array.
            if (size > 0 && fsize > 0) {
                // a single fragment spanning its whole buffer can be returned as is
                if (!copy && fsize == 1) {
                    IPacketFragment fragment = fragments.get(0);
                    if (fragment.getOffset() == 0 && fragment.getBuffer().length == fragment.getLen())
                        return fragment.getBuffer();
                }

                // E.g. fragments of 3 and 5 bytes give an 8-byte array, with the second fragment
                // copied in from position 3.
                buffer = new byte[size];
                Iterator<IPacketFragment> iter = fragments.iterator();
                int pos = 0;
                while (iter.hasNext()) {
                    IPacketFragment fragment = iter.next();
                    System.arraycopy(fragment.getBuffer(), fragment.getOffset(), buffer, pos, fragment.getLen());
                    pos += fragment.getLen();
                }
            } else {
                buffer = new byte[0];
            }

            return buffer;
        }
    }
}
