package com.SolsaZa.Ilissa;

/**
 * The playlist loading task a screen keeps a field for (= ListLoader = PlaylistTask).
 * The screens only hold or clear that field; nothing starts one, so it has no members.
 */
final class PlaylistLoader {
}
