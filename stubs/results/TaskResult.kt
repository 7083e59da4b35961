// Stand-in for the result of a step of the store's review flow (the review info, then the finished flow).
package results

class TaskResult
