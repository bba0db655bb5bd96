#!/usr/bin/perl
# Updates the SVN working copy in the folder given as the one argument.
my $dir = shift or die "usage: svn_init.pl <working copy>\n";
system("svn", "update", "--non-interactive", $dir) == 0 or die "svn update failed on $dir\n";
