// Stand-in for Umeng Social 6.x: an entry of the share board.
package com.umeng.socialize.shareboard;

public class SnsPlatform {
}
