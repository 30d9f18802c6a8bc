// Stand-in for the Nokia UI API's Sound, which no registry serves: the phone's player, so stopping
// does nothing here.
package com.nokia.mid.sound;

public class Sound
{
    public void stop() {}
}
