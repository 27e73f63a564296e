package control

class UnmatchedBranchException : RuntimeException()
