// Stand-in for the Vungle (Liftoff) SDK class VungleError (not available here): an SDK failure.
package com.vungle.ads;

public class VungleError {
}
