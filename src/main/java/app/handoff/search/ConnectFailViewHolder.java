package app.handoff.search;

/**
 * What a search file server reports back to: the HandoffSearchFileManager that opened it.
 */
public interface ConnectFailViewHolder {
}
