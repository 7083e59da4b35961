// Stand-in for a crash reporter's background worker, which the text styler only keeps.
package worker

class BackgroundWorker
